/*
 * Builds a modal dialog with no owner that shows a throwable's full stack trace in a read-only
 * monospaced text area. Its OK button, which is also the default button, hides and disposes the
 * dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// Shows the stack trace of a throwable (the Details of the fatal error dialog).
public class StackTraceDialog extends JDialog implements ActionListener {
    public StackTraceDialog(Throwable throwable) {
        // A null Frame leaves the dialog with no parent window. true makes it modal, so
        // setVisible(true) blocks its caller until the dialog closes.
        super((Frame) null, "Details", true);
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        JTextArea text = new JTextArea(trace.toString(), 15, 60);
        text.setEditable(false);
        text.setFont(new Font("Monospaced", Font.PLAIN, 11));
        // Puts the caret, and so the visible part, at the start of the trace, where the
        // exception's first line is.
        text.setCaretPosition(0);
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog horizontally and places it a third of the way down the screen: a
        // 1920x1080 screen and a 700x300 dialog give (610, 260).
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 3);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void actionPerformed(ActionEvent e) {
        setVisible(false);
        dispose();
    }
}
