/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here): only what
 * GMLoginActivity calls. LoginButton opens a session when it signs a player in; the screen's
 * StatusCallback, handed in through UiLifecycleHelper, hears each change of state.
 */
package com.facebook;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static StatusCallback statusCallback;

    public static Session open() {
        Session session = new Session();
        session.change(SessionState.OPENED);
        return session;
    }

    /**
     * Only reports CLOSED; the Facebook SDK's method also clears the saved token.
     */
    public void closeAndClearTokenInformation() {
        change(SessionState.CLOSED);
    }

    private void change(SessionState state) {
        if (statusCallback != null) {
            statusCallback.call(this, state, null);
        }
    }
}
