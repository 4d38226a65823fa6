/*
 * Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt here). Pressed, it
 * signs in the account that a test's own call gave to signInAs, opens a Session and hands the user
 * to the UserInfoChangedCallback; with no account given, nobody is signed in.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private static GraphUser account;
    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                GraphUser user = account;
                if (user != null && userInfoChangedCallback != null) {
                    Session.open();
                    userInfoChangedCallback.onUserInfoFetched(user);
                }
            }
        });
    }

    /** The Facebook account that the next press signs in; null: none. */
    public static void signInAs(String id, String name) {
        account = id == null ? null : new GraphUser(id, name);
    }

    /**
     * The permissions are ignored in this stub, while the Facebook SDK's LoginButton requests them
     * when it signs in.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }
}
