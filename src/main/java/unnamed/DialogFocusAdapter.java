/*
 * When the dialog gains focus, this makes the dialog's default button the default button of its
 * root pane and gives it keyboard focus. Any exception is printed, not thrown.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class DialogFocusAdapter extends FocusAdapter {
    private final SwingStandardDialog dialog;

    public DialogFocusAdapter(SwingStandardDialog dialog) {
        this.dialog = dialog;
    }

    public void focusGained(FocusEvent evt) {
        try {
            SwingStandardDialog.getDefaultButton(dialog).getRootPane()
                    .setDefaultButton(SwingStandardDialog.getDefaultButton(dialog));
            SwingStandardDialog.getDefaultButton(dialog).requestFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
