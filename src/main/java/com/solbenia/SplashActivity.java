package com.solbenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solbenia.common.SessionManager;

/**
 * The launcher, and the target of a tapped push with no id. A member with a saved token goes straight to
 * MainActivity; anyone else sees the intro, whose skip leads to LoginActivity.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(this);
        if (!session.getToken().isEmpty()) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class).putExtra("restart", "0"));
        } else {
            startActivity(new Intent(getApplicationContext(), ExploreActivity.class));
        }
        finish();
    }
}
