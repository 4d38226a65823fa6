/* Stand-in for the Facebook SDK's SessionState (a sign-in service, not rebuilt here). */
package com.facebook;

public enum SessionState {
    /**
     * Two states only; the SDK has more.
     */
    OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
