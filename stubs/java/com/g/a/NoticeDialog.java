// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.content.Context;

/** Info dialog with its own OK button; the callers use it exactly like {@link InfoDialog}. */
public class NoticeDialog extends InfoDialog {

    public NoticeDialog(Context context) {
        super(context);
    }
}
