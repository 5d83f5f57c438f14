/*
 * Start screen. On creation it shows a SimpleEula, calls ApiManager.registerDeviceAtGCM, hides the
 * action bar and displays the app's version name. One click handler opens login, password reset or
 * registration depending on the clicked view.
 */
package com.raltatro.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.helpers.ApiManager;
import com.raltatro.util.L;

public class MainActivity extends AbstractFragmentActivity {

    private TextView version;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        new SimpleEula(this).show();
        ApiManager.registerDeviceAtGCM(this);
        initUI();
        // The version lookup is wrapped, so a failure only writes a log entry and leaves the
        // version text as the layout set it.
        try {
            String versionApp = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(versionApp);
        } catch (Exception e) {
            L.e(e);
        }

    }

    public void initUI() {
        version = (TextView) findViewById(R.id.version);
        actionBar.hide();

    }

    /**
     * Shared by the three buttons; the clicked view's id selects which activity the intent
     * targets.
     */
    public void onClickButtons(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.but_log_in:
                intent = new Intent(this, LoginActivity.class);
                break;
            case R.id.but_forgot_password:
                intent = new Intent(this, ResetActivity.class);
                break;
            case R.id.but_register:
                intent = new Intent(this, RegistrationActivity.class);
                break;
        }

        startActivity(intent);
    }

}
