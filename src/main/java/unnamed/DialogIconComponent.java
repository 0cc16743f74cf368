/*
 * Image component whose preferred size falls back to 32 by 32 when there is no usable image size.
 */
package unnamed;

import java.awt.Dimension;

public class DialogIconComponent extends ImageComponent {
    private final SwingStandardDialog standardDialog;

    public DialogIconComponent(SwingStandardDialog standardDialog) {
        this.standardDialog = standardDialog;
    }

    public Dimension getPreferredSize() {
        Dimension size = null;
        // The inherited getSize reports 0 by 0 with no image, and Image reports -1 while
        // dimensions are unknown.
        if ((size = getSize()).width < 1 || size.height < 1) {
            size = new Dimension(32, 32);
        }
        return size;
    }
}
