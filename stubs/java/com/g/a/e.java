// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/** Standard dialog: colour band with icon, title, message, negative and positive buttons. */
public class e {
    private final DialogFrame frame;
    private final Button negative;
    private final Button positive;

    public e(Context context) {
        frame = new DialogFrame(context);
        negative = frame.addButton();
        positive = frame.addButton();
    }

    /** Title. */
    public void b(String title) {
        frame.setTitle(title);
    }

    /** Message. */
    public void a(String message) {
        frame.setMessage(message);
    }

    /** Icon in the colour band. */
    public void a(int drawableRes) {
        frame.setIcon(drawableRes);
    }

    /** Colour of the band. */
    public void b(int color) {
        frame.setColor(color);
    }

    /** Whether back and outside taps close the dialog. */
    public void a(boolean cancelable) {
        frame.dialog.setCancelable(cancelable);
    }

    /** Positive button: dismisses, then runs the listener. */
    public void a(String text, View.OnClickListener listener) {
        frame.bind(positive, text, listener);
    }

    /** Negative button: dismisses, then runs the listener. */
    public void b(String text, View.OnClickListener listener) {
        frame.bind(negative, text, listener);
    }

    /** Shows the dialog. */
    public void b() {
        frame.show();
    }
}
