// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.content.Context;

/** Info dialog with its own OK button; the callers use it exactly like {@link c}. */
public class c_2 extends c {

    public c_2(Context context) {
        super(context);
    }
}
