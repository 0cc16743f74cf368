package unnamed;

// Closes a dialog that has lost the activation, unless it is active again after a short wait.
public class DeactivationThread extends Thread {
    private final DialogWindowAdapter adapter;

    public DeactivationThread(DialogWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public void run() {
        try {
            // The half-second wait lets activation come back. Only a dialog still visible and
            // inactive afterwards is closed. An interrupt just ends the wait early.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        SwingStandardDialog dialog = DialogWindowAdapter.getDialog(adapter);
        if (dialog.isVisible() && !dialog.isActive()) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }
}
