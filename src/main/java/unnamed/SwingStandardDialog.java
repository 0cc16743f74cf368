/*
 * Alert dialog built on JDialog, modal by default, with an icon chosen by alert level, wrapped
 * message and details text, an optional check box, and details, cancel and default buttons.
 * Construction detects the platform from os.name, then builds components, lays them out, adds
 * listeners and positions the window, in that order. A button press records which button it was,
 * forwards a DEFAULT, CANCEL, DETAILS or NO_BUTTON action to listeners, then hides and disposes
 * the dialog. Layout is rebuilt from scratch on content changes, reapplying stored visibility
 * flags. Static accessors let separate adapters reach private buttons and flags.
 */
package unnamed;

import com.zerog.ui.gui.iStandardDialog;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class SwingStandardDialog extends JDialog implements ActionListener, KeyListener,
        iStandardDialog, QuitApprovable {
    /**
     * Platform codes stored in platform; they select fonts, focus handling, default-button wiring
     * and which listeners are added.
     */
    private static final int WINDOWS = 0;

    private static final int MAC_OS_9 = 1;

    private static final int MAC_OS_X = 2;

    private static final int UNKNOWN = 3;

    /**
     * Alert levels taken by the constructors and setAlertLevel; each selects a look-and-feel icon.
     */
    private static final int WARN = 0;

    private static final int ERROR = 1;

    private static final int INFORMATIONAL = 2;

    private static final int QUERY = 3;

    /**
     * Created once in buildComponents and re-added to a fresh panel on every layout rebuild.
     */
    private WrappingLabel messageLabel;

    private WrappingLabel detailsLabel;

    /**
     * Overwritten by initialize before buildComponents reads them into the labels.
     */
    private String messageText = "";

    private String detailsText = "";

    private Icon icon;

    /**
     * Mirrors the dialog's modality so bringToFront can test it; kept in step by the constructors
     * and setModal.
     */
    private boolean modal = true;

    /**
     * The Frame or Dialog given at construction, possibly null; used for positioning and, when it
     * is a ChildDialogHost, for attach and detach calls.
     */
    private Object owner = null;

    private JButton defaultButton;

    private JButton cancelButton;

    private JButton detailsButton;

    /**
     * Holds only the check box, in a BorderLayout, so the box fills the panel's row.
     */
    public JPanel checkBoxPanel;

    /**
     * Read only when buildComponents creates the buttons.
     */
    private String defaultButtonLabel = "OK";

    private String cancelButtonLabel = "Cancel";

    private String detailsButtonLabel = "Details...";

    /**
     * refreshLayout calls setVisible on the buttons and check box from these flags, so they must
     * match what the setters last requested.
     */
    private boolean cancelButtonVisible = false;

    private boolean detailsButtonVisible = false;

    /**
     * Listener chain built by AWTEventMulticaster; null until a listener is added.
     */
    private ActionListener actionListener = null;

    private JCheckBox checkBox;

    private boolean checkBoxVisible = false;

    // 0 = no button, 1 = default, 2 = cancel, 3 = details
    private int lastButtonPressed = 0;

    private boolean centerOnShow = true;

    /**
     * When true, the window adapter closes the dialog once it loses activation; read through
     * isCloseWhenDeactivated.
     */
    public boolean closeWhenDeactivated = true;

    private int platform;

    /**
     * Class whose resource lookups find the fallback icon images; resolved by name on first use
     * and then cached.
     */
    public static Class resourceAnchorClass;

    /**
     * The shorter constructors default the owner to none, the title to Alert, the level to WARN
     * and modality to true, each delegating down to a six-argument form.
     */
    public SwingStandardDialog(String message, String details) {
        this((Frame) null, "Alert", message, details);
    }

    public SwingStandardDialog(Frame owner, String message, String details) {
        this(owner, "Alert", message, details);
    }

    public SwingStandardDialog(String title, String message, String details) {
        this((Frame) null, title, message, details);
    }

    public SwingStandardDialog(Frame owner, String title, String message, String details) {
        this(owner, title, message, details, WARN);
    }

    public SwingStandardDialog(Frame owner, String title, String message, String details,
            int alertLevel) {
        this(owner, title, message, details, alertLevel, true);
    }

    public SwingStandardDialog(Frame owner, String title, String message, String details,
            int alertLevel, boolean modal) {
        super(owner, title, modal);
        this.modal = modal;
        initialize(owner, message, details, alertLevel);
    }

    public SwingStandardDialog(Dialog owner, String title, String message, String details,
            int alertLevel, boolean modal) {
        super(owner, title, modal);
        this.modal = modal;
        initialize(owner, message, details, alertLevel);
    }

    /**
     * Setup shared by both owner types; the steps stay in this order because layout needs built
     * components and positioning needs the packed size.
     */
    private void initialize(Object owner, String message, String details,
            int alertLevel) {
        this.owner = owner;
        messageText = message;
        detailsText = details;
        // Example: mac os x gives MAC_OS_X, a name containing mac but not mac os x gives MAC_OS_9,
        // windows 10 gives WINDOWS, and linux gives UNKNOWN.
        String OSName = System.getProperty("os.name").toLowerCase();
        if (OSName.indexOf("mac") != -1 && OSName.indexOf("mac os x") == -1) {
            platform = MAC_OS_9;
        } else if (OSName.indexOf("mac") != -1) {
            platform = MAC_OS_X;
        } else if (OSName.indexOf("win") != -1) {
            platform = WINDOWS;
        } else {
            platform = UNKNOWN;
        }
        buildComponents(alertLevel);
        refreshLayout();
        addListeners();
        positionDialog();
        // Clicking the window's close control does nothing by itself.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
    }

    /**
     * Overridden so the modal field follows later modality changes too.
     */
    public void setModal(boolean isModal) {
        modal = isModal;
        super.setModal(isModal);
    }

    /**
     * Approves quitting only when the dialog is non-modal; a modal dialog refuses whether or not
     * it is showing.
     */
    public boolean quitApprovalRequested() {
        if (!isModal()) {
            return true;
        }
        return false;
    }

    /**
     * Attaches to or detaches from a ChildDialogHost owner before the visibility change takes
     * effect.
     */
    public void setVisible(boolean show) {
        if (show) {
            attachToOwner();
        } else {
            detachFromOwner();
        }
        super.setVisible(show);
    }

    /**
     * Registers with the DialogRegistry before showing; hide undoes attaching and registering in
     * reverse order after hiding.
     */
    public void show() {
        DialogRegistry.getInstance().register(this);
        attachToOwner();
        super.show();
    }

    public void hide() {
        super.hide();
        detachFromOwner();
        DialogRegistry.getInstance().unregister(this);
    }

    private void detachFromOwner() {
        if (owner instanceof ChildDialogHost) {
            ((ChildDialogHost) owner).detachDialog(this);
        }
    }

    private void attachToOwner() {
        if (owner instanceof ChildDialogHost) {
            ((ChildDialogHost) owner).attachDialog(this);
        }
    }

    /**
     * Unlike the check box setter this does not rebuild the layout, so the dialog keeps its
     * current size.
     */
    public void setDetailsButtonVisible(boolean isVisible) {
        detailsButton.setVisible(isVisible);
        detailsButtonVisible = isVisible;
    }

    /**
     * Rebuilds and repacks the layout after changing visibility, so the dialog is resized.
     */
    public void setCheckBoxVisible(boolean isVisible) {
        checkBox.setVisible(isVisible);
        checkBoxVisible = isVisible;
        refreshLayout();
    }

    public void setCancelButtonVisible(boolean isVisible) {
        cancelButton.setVisible(isVisible);
        cancelButtonVisible = isVisible;
    }

    /**
     * Relabels the button, then repacks so the dialog size follows the new text; the cancel and
     * details setters do the same.
     */
    public void setDefaultButtonLabel(String newLabel) {
        defaultButton.setLabel(newLabel);
        refreshLayout();
    }

    public void setDefaultButtonEnabled(boolean isEnabled) {
        defaultButton.setEnabled(isEnabled);
    }

    public void setCancelButtonLabel(String newLabel) {
        cancelButton.setLabel(newLabel);
        refreshLayout();
    }

    public void setDetailsButtonLabel(String newLabel) {
        detailsButton.setLabel(newLabel);
        refreshLayout();
    }

    /**
     * No relayout here, so a longer label keeps the current dialog size until another call repacks
     * it.
     */
    public void setCheckBoxLabel(String newLabel) {
        checkBox.setLabel(newLabel);
    }

    /**
     * Passes refresh true so the new icon appears immediately.
     */
    public void setAlertLevel(int newLevel) {
        applyAlertLevel(newLevel, true);
    }

    /**
     * An unrecognised level is reported and falls through into WARN. Each case tries the
     * look-and-feel icon first, then a bundled GIF. refresh is false during construction because
     * refreshLayout would touch the buttons and check box, which do not exist yet.
     */
    private void applyAlertLevel(int newLevel, boolean refresh) {
        switch (newLevel) {
        default:
            System.err.println("JZGStandardDialog: "
                    + "Unregocnized Alert Level, using WARNING.");
        case WARN:
            icon = loadIcon("OptionPane.warningIcon");
            // The anchor class name has no package, so the relative resource path is resolved from
            // the classpath root; the class is looked up only on first use.
            if (icon == null) {
                icon = new ImageIcon();
                ((ImageIcon) icon).setImage(Toolkit.getDefaultToolkit()
                        .getImage(
                                (SwingStandardDialog.resourceAnchorClass == null ? (SwingStandardDialog.resourceAnchorClass = SwingStandardDialog
                                        .classForName("__resourceanchor"))
                                        : SwingStandardDialog.resourceAnchorClass)
                                        .getResource(
                                                "com/zerog/util/images/Warn.gif")));
            }
            if (refresh) {
                refreshLayout();
            }
            break;

        case ERROR:
            icon = loadIcon("OptionPane.errorIcon");
            if (icon == null) {
                icon = new ImageIcon();
                ((ImageIcon) icon).setImage(Toolkit.getDefaultToolkit()
                        .getImage(
                                (SwingStandardDialog.resourceAnchorClass == null ? (SwingStandardDialog.resourceAnchorClass = SwingStandardDialog
                                        .classForName("__resourceanchor"))
                                        : SwingStandardDialog.resourceAnchorClass)
                                        .getResource(
                                                "com/zerog/util/images/Error.gif")));
            }
            if (refresh) {
                refreshLayout();
            }
            break;

        case INFORMATIONAL:
            icon = loadIcon("OptionPane.informationIcon");
            if (icon == null) {
                icon = new ImageIcon();
                ((ImageIcon) icon).setImage(Toolkit.getDefaultToolkit()
                        .getImage(
                                (SwingStandardDialog.resourceAnchorClass == null ? (SwingStandardDialog.resourceAnchorClass = SwingStandardDialog
                                        .classForName("__resourceanchor"))
                                        : SwingStandardDialog.resourceAnchorClass)
                                        .getResource(
                                                "com/zerog/util/images/Info.gif")));
            }
            if (refresh) {
                refreshLayout();
            }
            break;

        case QUERY:
            icon = loadIcon("OptionPane.questionIcon");
            if (icon == null) {
                icon = new ImageIcon();
                ((ImageIcon) icon).setImage(Toolkit.getDefaultToolkit()
                        .getImage(
                                (SwingStandardDialog.resourceAnchorClass == null ? (SwingStandardDialog.resourceAnchorClass = SwingStandardDialog
                                        .classForName("__resourceanchor"))
                                        : SwingStandardDialog.resourceAnchorClass)
                                        .getResource(
                                                "com/zerog/util/images/Query.gif")));
            }
            if (refresh) {
                refreshLayout();
            }
            break;
        }
    }

    /**
     * Returns the UIManager icon for the key, or null when it is absent or the lookup throws, so
     * callers fall back to bundled images.
     */
    private Icon loadIcon(String key) {
        Icon icon = null;
        try {
            icon = UIManager.getDefaults().getIcon(key);
        } catch (Exception e) {
            icon = null;
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Replaces the alert icon with any image and rebuilds the layout.
     */
    public void setImage(Image im) {
        icon = new ImageIcon();
        ((ImageIcon) icon).setImage(im);
        refreshLayout();
    }

    /**
     * Creates the components without adding them; refreshLayout places them. Both labels wrap at a
     * width of 330.
     */
    private void buildComponents(int alertLevel) {
        messageLabel = new WrappingLabel(messageText);
        messageLabel.setWrapWidth(330);
        detailsLabel = new WrappingLabel(detailsText);
        detailsLabel.setWrapWidth(330);
        applyAlertLevel(alertLevel, false);
        defaultButton = new JButton(defaultButtonLabel);
        defaultButton.setOpaque(false);
        cancelButton = new JButton(cancelButtonLabel);
        cancelButton.setOpaque(false);
        detailsButton = new JButton(detailsButtonLabel);
        detailsButton.setOpaque(false);
        // On Mac OS X focus rings are hidden and each button becomes the root pane's default
        // button when focused, so Enter activates whichever button has focus.
        if (platform == MAC_OS_X) {
            defaultButton.setFocusPainted(false);
            cancelButton.setFocusPainted(false);
            detailsButton.setFocusPainted(false);
            defaultButton.addFocusListener(new DefaultButtonFocusAdapter(this));
            cancelButton.addFocusListener(new CancelButtonFocusAdapter(this));
            detailsButton.addFocusListener(new DetailsButtonFocusAdapter(this));
        }
        checkBoxPanel = new JPanel();
        checkBoxPanel.setOpaque(false);
        checkBox = new JCheckBox();
        checkBox.setOpaque(false);
        // Example: Mac OS X gets a bold 14-point message with 11-point details and check box;
        // Windows a bold 12-point message with 10-point text; other platforms a plain 12-point
        // message with 10-point text.
        checkBox.setFont(new Font("SansSerif", Font.PLAIN,
                platform == MAC_OS_X ? 11 : 10));
        messageLabel.setFont(new Font("Dialog",
                (platform == WINDOWS || platform == MAC_OS_X) ? Font.BOLD
                        : Font.PLAIN, platform == MAC_OS_X ? 14 : 12));
        detailsLabel.setFont(new Font("SansSerif", Font.PLAIN,
                platform == MAC_OS_X ? 11 : 10));
    }

    /**
     * Discards and rebuilds the whole content panel, then packs, so it must run after
     * buildComponents and again after any change to content size.
     */
    private void refreshLayout() {
        getContentPane().removeAll();
        DialogContentPanel contents = new DialogContentPanel(this);
        JLabel iconLabel = new JLabel(icon);
        iconLabel.setOpaque(false);
        // Grid: column 0 holds the icon across rows 0 to 2; column 1 stacks message, details and
        // check box; row 3 has the details button in column 1 and the button pair from column 2.
        contents.addComponent(iconLabel, 0, 0, 1, 3, GridBagConstraints.NONE,
                new Insets(15, 15, 0, 0), GridBagConstraints.NORTHWEST, 0.0D, 1.0D);
        contents.addComponent(messageLabel, 1, 0, GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL, new Insets(15, 15, 0, 15),
                GridBagConstraints.NORTHWEST, 1.0D, 0.0D);
        contents.addComponent(detailsLabel, 1, 1, GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL, new Insets(7, 15, 15, 15),
                GridBagConstraints.NORTHWEST, 1.0D, 1.0D);
        checkBoxPanel.setLayout(new BorderLayout());
        checkBoxPanel.add(checkBox);
        contents.addComponent(checkBoxPanel, 1, 2, GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL, new Insets(0, 15, 15, 15),
                GridBagConstraints.WEST, 1.0D, 0.0D);
        checkBox.setVisible(checkBoxVisible);
        // A gridheight of 0 equals GridBagConstraints.REMAINDER, so each row-3 item ends its
        // column.
        contents.addComponent(detailsButton, 1, 3, 1, 0,
                GridBagConstraints.NONE, new Insets(0, 15, 15, 0),
                GridBagConstraints.SOUTHWEST, 1.0D, 0.0D);
        detailsButton.setVisible(detailsButtonVisible);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        // Cancel is added first, so it sits to the left of the default button.
        GridLayout buttonPaneLayout = new GridLayout(1, 2);
        buttonPaneLayout.setHgap(10);
        buttonPanel.setLayout(buttonPaneLayout);
        buttonPanel.add(cancelButton);
        cancelButton.setVisible(cancelButtonVisible);
        buttonPanel.add(defaultButton);
        contents.addComponent(buttonPanel, 2, 3, 2, 0,
                GridBagConstraints.NONE, new Insets(0, 10, 15, 15),
                GridBagConstraints.SOUTHEAST, 0.0D, 0.0D);
        getContentPane().add(contents);
        pack();
        // On Mac platforms the root pane's default button answers Enter; elsewhere the key
        // listeners from addListeners do.
        if (platform == MAC_OS_9 || platform == MAC_OS_X) {
            getRootPane().setDefaultButton(defaultButton);
        }
        repaint();
    }

    /**
     * Button clicks always reach actionPerformed; the window, focus and key listeners are added
     * only on platforms other than Mac OS.
     */
    private void addListeners() {
        defaultButton.addActionListener(this);
        cancelButton.addActionListener(this);
        detailsButton.addActionListener(this);
        if (platform != MAC_OS_9 && platform != MAC_OS_X) {
            addWindowListener(new DialogWindowAdapter(this));
            addFocusListener(new DialogFocusAdapter(this));
            defaultButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            detailsButton.addKeyListener(this);
        }
    }

    /**
     * Centres horizontally and places the dialog a third of the way down. Example: a 1280x1024
     * screen and a 400x200 dialog give (440, 274).
     */
    private void centerOnScreen() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        setLocation((screenSize.width - dialogSize.width) / 2,
                (screenSize.height - dialogSize.height) / 3);
    }

    /**
     * Centres on a visible owner horizontally and a third of the way down, keeping at least 10
     * pixels clear of the screen's right and bottom edges. A null, hidden or negatively placed
     * owner falls back to screen centring. Example: owner at (100,100) sized 800x600, a 400x200
     * dialog, and a 1280x1024 screen give (300, 233).
     */
    public void positionDialog() {
        Window parentFrame = null;
        // owner is only ever a Frame, a Dialog or null, so the cast holds.
        if ((parentFrame = (Window) owner) == null
                || !parentFrame.isVisible()
                || (parentFrame.getLocation().x < 0 || parentFrame
                        .getLocation().y < 0)) {
            centerOnScreen();
        } else {
            Point parentLocation = parentFrame.getLocationOnScreen();
            Dimension parentSize = parentFrame.getSize();
            Dimension dialogSize = getSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation(
                    Math.min(parentLocation.x
                            + (parentSize.width - dialogSize.width) / 2,
                            screenSize.width - dialogSize.width - 10),
                    Math.min(parentLocation.y
                            + (parentSize.height - dialogSize.height) / 3,
                            screenSize.height - dialogSize.height - 10));
        }
    }

    /**
     * Listeners receive the dialog as the event source and DEFAULT, CANCEL, DETAILS or NO_BUTTON
     * as the action command.
     */
    public synchronized void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public synchronized void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    public int getLastButtonPressed() {
        return lastButtonPressed;
    }

    public boolean isCheckBoxSelected() {
        return checkBox.isSelected();
    }

    public void setCheckBoxSelected(boolean selected) {
        checkBox.setSelected(selected);
    }

    /**
     * An unknown source records 0 and NO_BUTTON. Listeners run before the dialog is hidden and
     * disposed, so they can still read state such as isCheckBoxSelected.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        String action = null;
        if (source == defaultButton) {
            lastButtonPressed = 1;
            action = "DEFAULT";
        } else if (source == cancelButton) {
            lastButtonPressed = 2;
            action = "CANCEL";
        } else if (source == detailsButton) {
            lastButtonPressed = 3;
            action = "DETAILS";
        } else {
            lastButtonPressed = 0;
            action = "NO_BUTTON";
        }
        if (actionListener != null) {
            actionListener
                    .actionPerformed(new ActionEvent(this,
                            ActionEvent.ACTION_PERFORMED, action));
        }
        setVisible(false);
        dispose();
    }

    public void keyPressed(KeyEvent evt) {
    }

    public void keyTyped(KeyEvent evt) {
    }

    /**
     * Enter on an enabled, visible button becomes an action event with that button as source, so
     * actionPerformed identifies it just as it would a click.
     */
    public void keyReleased(KeyEvent evt) {
        Component source = (Component) evt.getSource();
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            if (source instanceof JButton && source.isEnabled()
                    && source.isVisible()) {
                actionPerformed(new ActionEvent(source,
                        ActionEvent.ACTION_PERFORMED,
                        ((JButton) source).getActionCommand()));
            }
        }
    }

    /**
     * Raises the dialog only while it is modal and showing; reached from other classes through
     * requestToFront.
     */
    private void bringToFront() {
        if (modal && isVisible()) {
            toFront();
        }
    }

    // Resolves a class by name for the resource lookups above.
    public static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked NoClassDefFoundError, so callers need no
            // checked-exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These static accessors let the focus and window adapters reach private members without
     * widening their visibility.
     */
    public static JButton getDefaultButton(SwingStandardDialog dialog) {
        return dialog.defaultButton;
    }

    public static JButton getCancelButton(SwingStandardDialog dialog) {
        return dialog.cancelButton;
    }

    public static JButton getDetailsButton(SwingStandardDialog dialog) {
        return dialog.detailsButton;
    }

    public static void requestToFront(SwingStandardDialog dialog) {
        dialog.bringToFront();
    }

    public static boolean isCloseWhenDeactivated(SwingStandardDialog dialog) {
        return dialog.closeWhenDeactivated;
    }
}
