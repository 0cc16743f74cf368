package com.elletra.mapservice.client.ui;

import java.util.EventListener;

/**
 * Listener notified when an image is clicked.
 */
public interface ImageClickedListener extends EventListener {
	public void imageClicked(ImageClickedEvent event);
}
