/*
 * A dialog whose details and cancel buttons can be hidden, and which reports its last pressed
 * button.
 */
package com.zerog.ui.gui;

public interface iStandardDialog {
    void setDetailsButtonVisible(boolean isVisible);

    void setCancelButtonVisible(boolean isVisible);

    void setVisible(boolean show);

    // 0 = no button, 1 = default, 2 = cancel, 3 = details
    int getLastButtonPressed();
}
