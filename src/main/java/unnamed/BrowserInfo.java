/*
 * Immutable pair of a package name and its status, serializable so that a list of them can travel
 * as an intent extra between screens.
 */
package unnamed;

import java.io.Serializable;

/**
 * An installed browser from the FREAK table. Status 2: open to FREAK; status 1: fixed.
 */
public class BrowserInfo implements Serializable {
    /**
     * Fixed, so a serialized list reads back in the receiving screen.
     */
    private static final long serialVersionUID = 1L;

    private final String packageName;
    private final int status;

    public BrowserInfo(String packageName, int status) {
        this.packageName = packageName;
        this.status = status;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final int getStatus() {
        return status;
    }
}
