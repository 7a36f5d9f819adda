// Stand-in written for this project for the (unserved) version checker's version class, under
// the name the code uses: a newer version's number and its list of changes.
package com.robohorse.gpversionchecker;

public class VersionInfo {
    private final String newVersion;
    private final String changes;

    public VersionInfo(String newVersion, String changes) {
        this.newVersion = newVersion;
        this.changes = changes;
    }

    /** The newer version's number. */
    public String getNewVersion() {
        return newVersion;
    }

    /** What changed in it. */
    public String getChanges() {
        return changes;
    }
}
