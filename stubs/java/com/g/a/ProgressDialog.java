// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** Progress dialog: colour band with icon, title, message and an indeterminate spinner. */
public class ProgressDialog {
    private final DialogFrame frame;

    public ProgressDialog(Context context) {
        frame = new DialogFrame(context);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = frame.dp(8);
        params.bottomMargin = frame.dp(16);
        frame.body.addView(progress, params);
    }

    /** Colour of the band. */
    public void setColor(int color) {
        frame.setColor(color);
    }

    /** Colour of the band, from a colour resource. */
    public void setColorRes(int colorRes) {
        frame.setColorRes(colorRes);
    }

    /** Icon in the colour band. */
    public void setIcon(int drawableRes) {
        frame.setIcon(drawableRes);
    }

    /** Title; may be changed while shown. */
    public void setTitle(String title) {
        frame.setTitle(title);
    }

    /** Message; may be changed while shown. */
    public void setMessage(String message) {
        frame.setMessage(message);
    }

    /** Whether back and outside taps close the dialog. */
    public void setCancelable(boolean cancelable) {
        frame.dialog.setCancelable(cancelable);
    }

    /** Shows the dialog. */
    public void show() {
        frame.show();
    }

    /** Dismisses the dialog if it is showing. */
    public void dismiss() {
        frame.dismiss();
    }
}
