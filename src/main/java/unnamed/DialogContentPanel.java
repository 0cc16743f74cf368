/*
 * Transparent Swing panel laid out by a GridBagLayout, where each component is placed by one call
 * that fills a shared constraints object and registers it for that component.
 */
package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class DialogContentPanel extends JPanel {
    private GridBagLayout layout;

    /**
     * Reused for every add, so any constraint field that addComponent does not set, such as
     * padding, carries over from earlier calls.
     */
    public GridBagConstraints constraints;

    private final SwingStandardDialog dialog;

    public DialogContentPanel(SwingStandardDialog dialog) {
        this.dialog = dialog;
        constraints = new GridBagConstraints();
        layout = new GridBagLayout();
        // Not opaque, so the dialog's own background shows through around the components.
        setOpaque(false);
        setLayout(layout);
    }

    public void addComponent(Component component, int x, int y, int width,
            int height, int fill, Insets insets, int anchor, double weightx,
            double weighty) {
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.fill = fill;
        constraints.insets = insets;
        constraints.anchor = anchor;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        // GridBagLayout copies the constraints here, so refilling the same object for the next
        // component leaves this one unchanged.
        layout.setConstraints(component, constraints);
        add(component);
    }
}
