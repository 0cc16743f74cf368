/*
 * Makes the dialog's default button the root pane's default button whenever that button gains
 * focus, so Enter then activates it.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class DefaultButtonFocusAdapter extends FocusAdapter {
    private final SwingStandardDialog dialog;

    public DefaultButtonFocusAdapter(SwingStandardDialog dialog) {
        this.dialog = dialog;
    }

    public void focusGained(FocusEvent evt) {
        try {
            // The button is fetched through the dialog's static accessor because the field is
            // private; any failure is printed and otherwise ignored.
            SwingStandardDialog.getDefaultButton(dialog).getRootPane()
                    .setDefaultButton(SwingStandardDialog.getDefaultButton(dialog));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
