/*
 * A single Robolectric test that builds the login screen against a local PlatformApiServer and
 * prints each text view it finds, walking the window's views depth first. It writes SDKConfig's
 * static API URLs before building the activity, so the screen's requests reach the local server.
 */
package com.quadanor.sdk.Class;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadanor.app.sdk.GMLoginActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformApiServer;

/**
 * Opens the SDK under Robolectric, its host here. It starts the stand-in
 * platform server on 127.0.0.1, points SDKConfig at it, opens the login screen as a game does and
 * prints what the screen shows. Run: mvn -q test -Dtest=LoginScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenExample {

    @Test
    public void openTheLoginScreen() throws Exception {
        // The server gets the same APIKey the SDK encrypts requests with, and a product table
        // mapping gold100 to 100.
        PlatformApiServer server = new PlatformApiServer(SDKConfig.APIKey, Collections.singletonMap("gold100", 100));
        SDKConfig.UserAPIURL = server.url(PlatformApiServer.USER_PATH);
        SDKConfig.PayAPIURL = server.url(PlatformApiServer.PAY_PATH);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GMLoginActivity.class).putExtra("extra", "from-game");
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are printed.
        Activity login = Robolectric.buildActivity(GMLoginActivity.class, intent).setup().get();
        System.out.println("GMLoginActivity shows:");
        print(login.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // Buttons and edit fields extend TextView, so they print here, with any hint in brackets:
        // an empty field with hint "x" prints "  EditText: [x]".
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? "[" + text.getHint() + "]" : ""));
        } else if (view instanceof ViewGroup) {
            // Children are visited in order; views that are neither text views nor groups print
            // nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
