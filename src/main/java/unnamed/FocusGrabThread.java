package unnamed;

// Brings a dialog that has just opened to the front and gives its default button the focus.
public class FocusGrabThread extends Thread {
    private final DialogWindowAdapter adapter;

    public FocusGrabThread(DialogWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void run() {
        try {
            // requestToFront raises only a modal dialog that is visible.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        SwingStandardDialog dialog = DialogWindowAdapter.getDialog(adapter);
        SwingStandardDialog.requestToFront(dialog);
        SwingStandardDialog.getDefaultButton(dialog).requestFocus();
    }
}
