// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.content.Context;

/** Info dialog: colour band with icon, title, message and an OK button that closes it. */
public class InfoDialog {
    private final DialogFrame frame;

    public InfoDialog(Context context) {
        frame = new DialogFrame(context);
        frame.bind(frame.addButton(), "OK", null);
    }

    /** Icon in the colour band. */
    public void setIcon(int drawableRes) {
        frame.setIcon(drawableRes);
    }

    /** Colour of the band. */
    public void setColor(int color) {
        frame.setColor(color);
    }

    /** Title. */
    public void setTitle(String title) {
        frame.setTitle(title);
    }

    /** Message. */
    public void setMessage(String message) {
        frame.setMessage(message);
    }

    /** Shows the dialog. */
    public void show() {
        frame.show();
    }
}
