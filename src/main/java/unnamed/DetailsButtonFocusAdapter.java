/*
 * Makes the dialog's details button the root pane's default button whenever that button gains
 * focus, so Enter then activates it.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class DetailsButtonFocusAdapter extends FocusAdapter {
    private final SwingStandardDialog dialog;

    public DetailsButtonFocusAdapter(SwingStandardDialog dialog) {
        this.dialog = dialog;
    }

    public void focusGained(FocusEvent evt) {
        try {
            // The button is fetched through the dialog's static accessor because the field is
            // private; any failure is printed and otherwise ignored.
            SwingStandardDialog.getDetailsButton(dialog).getRootPane()
                    .setDefaultButton(SwingStandardDialog.getDetailsButton(dialog));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
