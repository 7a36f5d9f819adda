// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.content.Context;

/** Info dialog: colour band with icon, title, message and an OK button that closes it. */
public class c {
    private final DialogFrame frame;

    public c(Context context) {
        frame = new DialogFrame(context);
        frame.bind(frame.addButton(), "OK", null);
    }

    /** Icon in the colour band. */
    public void a(int drawableRes) {
        frame.setIcon(drawableRes);
    }

    /** Colour of the band. */
    public void b(int color) {
        frame.setColor(color);
    }

    /** Title. */
    public void b(String title) {
        frame.setTitle(title);
    }

    /** Message. */
    public void a(String message) {
        frame.setMessage(message);
    }

    /** Shows the dialog. */
    public void b() {
        frame.show();
    }
}
