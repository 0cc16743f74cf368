/*
 * Keeps one lazily created shared instance that holds a list of windows. register adds a window to
 * the list and unregister removes it.
 */
package unnamed;

import java.awt.Window;
import java.util.Vector;

// Keeps the dialogs that are showing.
public class DialogRegistry {
    private static DialogRegistry instance;

    private final Vector dialogs = new Vector();

    public static synchronized DialogRegistry getInstance() {
        if (instance == null) {
            instance = new DialogRegistry();
        }
        return instance;
    }

    public void register(Window dialog) {
        // The contains check keeps a window from being listed twice, so a single removeElement
        // call in unregister drops it entirely.
        if (!dialogs.contains(dialog)) {
            dialogs.addElement(dialog);
        }
    }

    public void unregister(Window dialog) {
        dialogs.removeElement(dialog);
    }
}
