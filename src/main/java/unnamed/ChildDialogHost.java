package unnamed;

import java.awt.Dialog;

// An owner window that keeps track of the dialogs shown over it.
public interface ChildDialogHost {
    /**
     * Called before a dialog owned by this host is shown.
     */
    void attachDialog(Dialog dialog);

    /**
     * Called when that dialog is being hidden.
     */
    void detachDialog(Dialog dialog);
}
