/*
 * Sets up the lock pattern and password before the wizard continues. The request button resets
 * first_pattern to true, clears the stored password and opens PatternActivity. Half a second after
 * each resume, the screen reads those two preferences. With first_pattern false and no password,
 * it sets ApplicationClass.mChangePassword and opens PasswordActivity. With first_pattern false
 * and a password, it enables Next, which opens SetupWizard4.
 */
package com.obriro.smartlock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SetupWizard3 extends AppCompatActivity {

    private Button mButtonRequest;
    private Button mButtonNext;

    private TextView mTextviewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard3);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        mTextviewTitle = (TextView)findViewById(R.id.textview_setupwizard_title3);

        mButtonRequest = (Button)findViewById(R.id.button_setupwizard3_1);
        mButtonNext = (Button)findViewById(R.id.button_setupwizard3_2);

        mButtonRequest.setBackgroundColor(getResources().getColor(R.color.primary_light3));
        mButtonNext.setBackgroundColor(getResources().getColor(R.color.light_gray));

        // Below API 23 this screen is reached directly from SetupWizard1, so an alternate title is
        // shown.
        if(Build.VERSION.SDK_INT < 23) {
            mTextviewTitle.setText(getString(R.string.title_activity_setup_wizard3_not_m));
        }

        // Stopped again in case the service started from SetupWizard1 is still running.
        stopService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both checks run on each resume. Returning from PatternActivity with first_pattern stored
        // as false and no password chains straight into PasswordActivity. Returning from there
        // with a password unlocks Next.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!SharedPreference.getInstance().getValue("first_pattern", true) && SharedPreference.getInstance().getValue("password", "").equals("")) {
                    ApplicationClass.mChangePassword = true;
                    startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                if (!SharedPreference.getInstance().getValue("first_pattern", true) && !SharedPreference.getInstance().getValue("password", "").equals("")) {
                    mButtonRequest.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    mButtonNext.setBackgroundColor(getResources().getColor(R.color.primary_light3));
                    mButtonNext.setEnabled(true);
                }
            }
        };
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * The back key does nothing, which keeps the user on this step.
     */
    @Override
    public void onBackPressed() {
    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.button_setupwizard3_1:
                // Resetting both values discards any earlier pattern and password, so every tap
                // restarts from the pattern step.
                SharedPreference.getInstance().putValue("first_pattern", true);
                SharedPreference.getInstance().putValue("password", "");

                // first_pattern was just stored as true, so this check reads it back and opens
                // PatternActivity; the password branch serves the case where that value reads
                // false.
                if(SharedPreference.getInstance().getValue("first_pattern", true)) {
                    startActivity(new Intent(ApplicationClass.getContext(), PatternActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if(SharedPreference.getInstance().getValue("password", "").equals("")) {
                    ApplicationClass.mChangePassword = true;
                    startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case R.id.button_setupwizard3_2:
                // The resume check is the only code here that enables Next, so this runs once
                // first_pattern is false and a password is stored.
                startActivity(new Intent(ApplicationClass.getContext(), SetupWizard4.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
                finish();
                break;
        }
    }
}
