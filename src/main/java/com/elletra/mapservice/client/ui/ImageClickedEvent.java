package com.elletra.mapservice.client.ui;

import java.util.EventObject;

/**
 * The event of an image that was clicked; the source is the image's control.
 */
public class ImageClickedEvent extends EventObject {
	/**
	 * Carries nothing beyond its source; listeners read the clicked control back through
	 * getSource().
	 */
	public ImageClickedEvent(Object source) {
		super(source);
	}
}
