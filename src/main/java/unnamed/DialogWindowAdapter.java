/*
 * Window listener that the dialog adds on platforms other than Mac OS: on opening it starts a
 * FocusGrabThread and focuses the default button, and on deactivation it closes the dialog when
 * the dialog's closeWhenDeactivated flag is set.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DialogWindowAdapter extends WindowAdapter {
    private final SwingStandardDialog dialog;

    public DialogWindowAdapter(SwingStandardDialog dialog) {
        this.dialog = dialog;
    }

    public void windowOpened(WindowEvent e) {
        try {
            Thread grabTheFocus = new FocusGrabThread(this);
            grabTheFocus.start();
        } catch (Exception ex) {
        }
        SwingStandardDialog.getDefaultButton(dialog).requestFocus();
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
        // A still visible dialog is closed through a DeactivationThread given this adapter; an
        // already hidden one is hidden and disposed at once.
        if (dialog.isVisible() && SwingStandardDialog.isCloseWhenDeactivated(dialog)) {
            Thread dispose = new DeactivationThread(this);
            dispose.start();
        } else if (SwingStandardDialog.isCloseWhenDeactivated(dialog)) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Static accessor for the private dialog field, for code that holds only the adapter.
     */
    public static SwingStandardDialog getDialog(DialogWindowAdapter adapter) {
        return adapter.dialog;
    }
}
