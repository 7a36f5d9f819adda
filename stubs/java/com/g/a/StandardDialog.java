// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/** Standard dialog: colour band with icon, title, message, negative and positive buttons. */
public class StandardDialog {
    private final DialogFrame frame;
    private final Button negative;
    private final Button positive;

    public StandardDialog(Context context) {
        frame = new DialogFrame(context);
        negative = frame.addButton();
        positive = frame.addButton();
    }

    /** Title. */
    public void setTitle(String title) {
        frame.setTitle(title);
    }

    /** Message. */
    public void setMessage(String message) {
        frame.setMessage(message);
    }

    /** Icon in the colour band. */
    public void setIcon(int drawableRes) {
        frame.setIcon(drawableRes);
    }

    /** Colour of the band. */
    public void setColor(int color) {
        frame.setColor(color);
    }

    /** Whether back and outside taps close the dialog. */
    public void setCancelable(boolean cancelable) {
        frame.dialog.setCancelable(cancelable);
    }

    /** Positive button: dismisses, then runs the listener. */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        frame.bind(positive, text, listener);
    }

    /** Negative button: dismisses, then runs the listener. */
    public void setNegativeButton(String text, View.OnClickListener listener) {
        frame.bind(negative, text, listener);
    }

    /** Shows the dialog. */
    public void show() {
        frame.show();
    }
}
