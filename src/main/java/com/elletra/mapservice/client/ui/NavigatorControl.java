/*
 * Builds a strip of five controls in one grid row: two image labels, a centred page field, then
 * two more image labels. A left-button release on any image becomes an ImageClickedEvent, and the
 * shared listener compares its source with each label to pick the navigator method to call. Enter
 * in the field passes the trimmed text to the navigator's keyPressed. The navigator is given with
 * setCallback, and until then clicks and Enter do nothing.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The page control of a DocumentListNavigator: begin and previous images, a
 * field with the page ("n of m", or a page number typed and entered), next and
 * end images. A click on an image or Enter in the field calls the navigator back.
 */
public class NavigatorControl extends Composite {

	private Label beginLabel;
	private Label prevLabel;
	private Label nextLabel;
	private Label endLabel;
	Text pageText;
	private DocumentListNavigator callback;

	/**
	 * Labels are told apart by identity, so each label field must keep the control created for it.
	 */
	private ImageClickedListener clickListener = new ImageClickedListener() {
		public void imageClicked(ImageClickedEvent event) {
			if (callback == null) return;
			Object source = event.getSource();
			if (source == beginLabel) callback.beginPressed();
			else if (source == prevLabel) callback.prevPressed();
			else if (source == nextLabel) callback.nextPressed();
			else if (source == endLabel) callback.endPressed();
		}
	};

	public NavigatorControl(Composite parent, int style) {
		super(parent, style);
		// The grid fills its five columns in creation order, which is why the field is created
		// between the previous and next labels.
		GridLayout layout = new GridLayout(5, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 2;
		setLayout(layout);

		beginLabel = setupImageLabel();
		prevLabel = setupImageLabel();

		pageText = new Text(this, SWT.BORDER | SWT.SINGLE | SWT.CENTER);
		GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		data.widthHint = 70;
		pageText.setLayoutData(data);
		// Enter: go to the page typed
		pageText.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				// The text is trimmed but not checked here; keyPressed gets it as typed, for
				// example "3".
				if (callback != null) callback.keyPressed(pageText.getText().trim());
			}
		});
		pageText.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event e) {
				// Selecting everything on focus lets a typed page number replace the "n of m"
				// text.
				pageText.selectAll();
			}
		});

		nextLabel = setupImageLabel();
		endLabel = setupImageLabel();
	}

	private Label setupImageLabel() {
		final Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		label.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// Only the first mouse button counts, and only on release.
				if (e.button == 1) clickListener.imageClicked(new ImageClickedEvent(label));
			}
		});
		return label;
	}

	public void setBeginImage(Image image) {
		beginLabel.setImage(image);
	}

	public void setPrevImage(Image image) {
		prevLabel.setImage(image);
	}

	public void setNextImage(Image image) {
		nextLabel.setImage(image);
	}

	public void setEndImage(Image image) {
		endLabel.setImage(image);
	}

	public void setText(String text) {
		pageText.setText(text);
	}

	public void setCallback(DocumentListNavigator navigator) {
		callback = navigator;
	}
}
