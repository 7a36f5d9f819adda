// Stand-in written for this project for the (unserved) version checker's version class, under
// the name the code uses: a newer version's number and its list of changes.
package com.robohorse.gpversionchecker.c;

public class a_2 {
    private final String newVersion;
    private final String changes;

    public a_2(String newVersion, String changes) {
        this.newVersion = newVersion;
        this.changes = changes;
    }

    /** The newer version's number. */
    public String a() {
        return newVersion;
    }

    /** What changed in it. */
    public String b() {
        return changes;
    }
}
