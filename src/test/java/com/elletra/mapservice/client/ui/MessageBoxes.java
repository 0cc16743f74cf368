package com.elletra.mapservice.client.ui;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;

/** Answers the native GTK message boxes that the windows open while a test drives them. */
class MessageBoxes {
    /** On the UI thread, every 100 ms while open: notes each box's text in seen and answers it. */
    static void answer(Display display, BooleanSupplier open, List<String> seen, ToIntFunction<String> response) {
        // Display.timerExec must be called on the UI thread, which is why callers wrap this in
        // syncExec or asyncExec.
        display.timerExec(100, new Runnable() {
            public void run() {
                long list = GTK.gtk_window_list_toplevels();
                for (long l = list; l != 0; l = OS.g_list_next(l)) {
                    long box = OS.g_list_data(l);
                    // Only message dialogs are answered; the application's own shells are left
                    // alone.
                    if (!"GtkMessageDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(box), false)))
                        continue;
                    long[] text = new long[1];
                    OS.g_object_get(box, Converter.javaStringToCString("secondary-text"), text, 0);
                    // The string from g_object_get is a copy, so it is freed here. The type name
                    // in the check above is not freed.
                    String message = Converter.cCharPtrToJavaString(text[0], true);
                    seen.add(message);
                    // Emitting response with an id closes the dialog as a button press would.
                    OS.g_signal_emit_by_name(box, Converter.javaStringToCString("response"), response.applyAsInt(message));
                }
                // The caller owns the list that gtk_window_list_toplevels returns.
                OS.g_list_free(list);
                // Once open reports false, the timer is not rescheduled and the answering stops.
                if (open.getAsBoolean())
                    display.timerExec(100, this);
            }
        });
    }
}
