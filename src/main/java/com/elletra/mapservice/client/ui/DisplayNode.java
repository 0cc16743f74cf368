/*
 * Holds a DOM node together with its reference strings, a failed flag and a show flag; only the
 * node and the failed flag can change after construction.
 */
package com.elletra.mapservice.client.ui;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class DisplayNode {
	private Node node = null;
	private boolean failed = false;
	private ArrayList refStrings;
	private boolean show;
	public DisplayNode() {
		super();
	}
	public DisplayNode(Node no, ArrayList refs, boolean fail, boolean show ) {
		super();
		node = no;
		refStrings = refs;
		failed = fail;
		this.show = show;
	}
	public boolean isFailed() {
		return failed;
	}
	public Node getNode() {
		return node;
	}
	public ArrayList getRefStrings() {
		return refStrings;
	}
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Returns the show flag that was passed to the constructor.
	 */
	public boolean showCurrentValue() {
		return show;
	}
}
