package com.solbenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaratra.group.R;
import com.solbenia.common.SessionManager;

/**
 * Greets a member who has just registered (extra "user", the first name) and goes on to pick the
 * preferred categories for the first time. The deals screen is the first MainActivity shows.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        new SessionManager(this).savePosition("0");
        TextView welcome = (TextView) findViewById(R.id.welcome);
        welcome.setText(getString(R.string.welcome_user, getIntent().getStringExtra("user")));
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(getApplicationContext(), PreferenceActivity.class).putExtra("first_time", ""));
        finish();
    }
}
