/*
 * Owner of a status window: parent shell and close notification.
 */
package com.elletra.mapservice.client.ui;

import org.eclipse.swt.widgets.Shell;

public interface StatusWindowSupport {

	public abstract void clearStatus();
	public abstract Shell getShell();
	
}
