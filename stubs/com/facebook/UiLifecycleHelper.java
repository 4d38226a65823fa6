/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (a sign-in service, not rebuilt here): it hands
 * the screen's StatusCallback to Session while the screen lives; the other lifecycle calls have
 * nothing to keep, as no session is cached on this machine.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.statusCallback = callback;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (Session.statusCallback == callback) {
            Session.statusCallback = null;
        }
    }

    /**
     * Empty here; the SDK forwards this result to the active session to finish login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
