/*
 * Runs the last setup step, where the user picks one of three lock types (number, pattern,
 * fingerprint) and sees the choice highlighted with a check mark and an example image. Each pick
 * is written straight to shared preferences under "lock_type". onButtonClick takes the tapped view
 * and dispatches on its id: it either changes the selection or, for the finish button, marks setup
 * complete and moves to the user guide. The fingerprint pick is gated in two ways. Devices matched
 * by the manufacturer check go through a confirmation dialog. Others need API 23+, the fingerprint
 * permission, hardware and an enrolled finger before FingerprintActivity starts. onResume switches
 * the choice back to number when a static application flag asks for it.
 */
package com.obriro.smartlock;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obriro.smartlock.customtoast.TastyToast;

public class SetupWizard4 extends AppCompatActivity {

    private TextView mTextviewTitle;
    /**
     * The three labels and check marks are kept in step by hand: every branch that selects a type
     * sets all three colors and visibilities, so adding a type means updating each case, onResume
     * and the dialog listener.
     */
    private TextView mTextviewType1;
    private TextView mTextviewType2;
    private TextView mTextviewType3;
    private ImageView mImageviewCheck1;
    private ImageView mImageviewCheck2;
    private ImageView mImageviewCheck3;
    /**
     * Swapped between lock_type1, lock_type2 and lock_type3 to match whichever type is selected.
     */
    private ImageView mImageviewLockTypeExam;

    /**
     * Assigned in onCreate only on API 23+, so it stays null on older releases, where the
     * fingerprint code that reads it is never reached.
     */
    FingerprintManager mFingerprintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard4);

        mTextviewTitle          = (TextView)  findViewById(R.id.textview_setupwizard_title4);
        mTextviewType1          = (TextView)  findViewById(R.id.textview_setupwizard_locktype1);
        mTextviewType2          = (TextView)  findViewById(R.id.textview_setupwizard_locktype2);
        mTextviewType3          = (TextView)  findViewById(R.id.textview_setupwizard_locktype3);
        // Only the first label keeps its layout color, so number looks selected by default;
        // nothing is written to "lock_type" here, so the stored value is unchanged until the user
        // taps a type.
        mTextviewType2.setTextColor(Color.GRAY);
        mTextviewType3.setTextColor(Color.GRAY);
        mImageviewCheck1        = (ImageView) findViewById(R.id.imageview_check1);
        mImageviewCheck2        = (ImageView) findViewById(R.id.imageview_check2);
        mImageviewCheck3        = (ImageView) findViewById(R.id.imageview_check3);
        mImageviewLockTypeExam  = (ImageView) findViewById(R.id.imageview_locktype_exam);

        // FingerprintManager exists only from API 23 (M); below that the title switches to the
        // not_m string and the manager field stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mTextviewTitle.setText(getString(R.string.title_activity_setup_wizard4_not_m));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFingerprintManager = (FingerprintManager) ApplicationClass.getContext().getSystemService(FINGERPRINT_SERVICE);
        }

        // Stops SettingCheckService whenever this screen is created; stopService returns without
        // error if the service is not running.
        stopService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared first so the reset runs once per signal; the body repeats the number
        // case of onButtonClick, including storing LOCK_TYPE_NUMBER, so returning here after the
        // flag is raised leaves number selected and saved.
        if (ApplicationClass.mFingerSettingFailForSamsung) {
            ApplicationClass.mFingerSettingFailForSamsung = false;
            mTextviewType1.setTextColor(Color.WHITE);
            mTextviewType2.setTextColor(Color.GRAY);
            mTextviewType3.setTextColor(Color.GRAY);
            mImageviewCheck1.setVisibility(View.VISIBLE);
            mImageviewCheck2.setVisibility(View.GONE);
            mImageviewCheck3.setVisibility(View.GONE);
            mImageviewLockTypeExam.setImageResource(R.drawable.lock_type1);
            SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_NUMBER);
        }
    }

    public void onButtonClick(View view) {
        // The vibration runs on every tap, including taps on ids that no case below handles.
        ApplicationClass.noticeVibrator();

        int viewId = view.getId();
        switch (viewId) {
            // There is no confirm step: each tap saves its type at once, so the last tap before
            // finishing is what gets stored.
            case R.id.textview_setupwizard_locktype1:
                mTextviewType1.setTextColor(Color.WHITE);
                mTextviewType2.setTextColor(Color.GRAY);
                mTextviewType3.setTextColor(Color.GRAY);
                mImageviewCheck1.setVisibility(View.VISIBLE);
                mImageviewCheck2.setVisibility(View.GONE);
                mImageviewCheck3.setVisibility(View.GONE);
                mImageviewLockTypeExam.setImageResource(R.drawable.lock_type1);
                SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_NUMBER);
                break;
            // Same shape as the number case, storing LOCK_TYPE_PATTERN and showing the second
            // example image.
            case R.id.textview_setupwizard_locktype2:
                mTextviewType1.setTextColor(Color.GRAY);
                mTextviewType2.setTextColor(Color.WHITE);
                mTextviewType3.setTextColor(Color.GRAY);
                mImageviewCheck1.setVisibility(View.GONE);
                mImageviewCheck2.setVisibility(View.VISIBLE);
                mImageviewCheck3.setVisibility(View.GONE);
                mImageviewLockTypeExam.setImageResource(R.drawable.lock_type2);
                SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_PATTERN);
                break;
            case R.id.textview_setupwizard_locktype3:
                // Samsung devices always get the confirmation dialog, whatever the SDK level; its
                // OK does the selection. On other devices below M the toast is shown and the break
                // ends the case.
                if(Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                    showCheckSamsungDeviceDialog();
                    break;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                } else {
                    // not support
                    Toast.makeText(this, getString(R.string.fingerprint_not_support), Toast.LENGTH_SHORT).show();
                    break;
                }

                // On this path the SDK is at least M, so looking the service up again is valid if
                // onCreate left the field null.
                if (mFingerprintManager == null) {
                    mFingerprintManager = (FingerprintManager) ApplicationClass.getContext().getSystemService(FINGERPRINT_SERVICE);
                }

                // Permission, hardware and at least one enrolled finger must all hold; any miss
                // shows the same not-supported toast and leaves the previous selection and stored
                // "lock_type" untouched.
                if (ActivityCompat.checkSelfPermission(ApplicationClass.getContext(), Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (mFingerprintManager.isHardwareDetected()
                            && mFingerprintManager.hasEnrolledFingerprints()) {

                        mTextviewType1.setTextColor(Color.GRAY);
                        mTextviewType2.setTextColor(Color.GRAY);
                        mTextviewType3.setTextColor(Color.WHITE);
                        mImageviewCheck1.setVisibility(View.GONE);
                        mImageviewCheck2.setVisibility(View.GONE);
                        mImageviewCheck3.setVisibility(View.VISIBLE);
                        mImageviewLockTypeExam.setImageResource(R.drawable.lock_type3);
                        // The type is saved before FingerprintActivity starts, so it stays stored
                        // even if that activity is left without completing; onResume is the only
                        // place in this class that switches it back.
                        SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_FINGERPRINT);

                        // start fingerprint activity
                        startActivity(new Intent(ApplicationClass.getContext(), FingerprintActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));

                    } else {
                        Toast.makeText(this, getString(R.string.fingerprint_not_support), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.fingerprint_not_support), Toast.LENGTH_SHORT).show();
                }
                break;
            // Saving "setupwizard_complete" as true lets SplashActivity skip the wizard on later
            // launches, as long as its accessibility check also passes. mAppGuide stays raised
            // until UserGuideActivity pauses. finish() drops the wizard so back does not return to
            // it.
            case R.id.button_setupwizard4:
                TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.all_setup_complete), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);

                SharedPreference.getInstance().putValue("setupwizard_complete", true);
                ApplicationClass.mAppGuide = true;

                startActivity(new Intent(ApplicationClass.getContext(), UserGuideActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
                finish();
                break;
        }
    }

    /**
     * Asks for confirmation in a custom layout before choosing fingerprint. The dialog is not
     * cancelable, so the user must answer. OK applies the same highlight, stores
     * LOCK_TYPE_FINGERPRINT and starts FingerprintActivity. No closes it with nothing changed. The
     * permission and hardware checks do not run on this path.
     */
    private void showCheckSamsungDeviceDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        // Inflated with a null parent because setView hands the view to the dialog, which supplies
        // its own container.
        View promptView = li.inflate(R.layout.custom_dialog2, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setView(promptView);

        TextView dialogTextviewTitle = (TextView) promptView.findViewById(R.id.textview_dialog_title);
        dialogTextviewTitle.setText(getResources().getString(R.string.check_samsung_fingerprint_title));
        TextView dialogTextviewDesc = (TextView) promptView.findViewById(R.id.textview_dialog_desc);
        dialogTextviewDesc.setText(getResources().getString(R.string.check_samsung_fingerprint_desc));

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mTextviewType1.setTextColor(Color.GRAY);
                        mTextviewType2.setTextColor(Color.GRAY);
                        mTextviewType3.setTextColor(Color.WHITE);
                        mImageviewCheck1.setVisibility(View.GONE);
                        mImageviewCheck2.setVisibility(View.GONE);
                        mImageviewCheck3.setVisibility(View.VISIBLE);
                        mImageviewLockTypeExam.setImageResource(R.drawable.lock_type3);
                        SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_FINGERPRINT);

                        // start fingerprint activity
                        startActivity(new Intent(ApplicationClass.getContext(), FingerprintActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                })
                .setNegativeButton(getString(R.string.popup_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Styling is done in onShow because AlertDialog creates its buttons only when it is shown;
        // getButton returns null before that.
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextSize(14);
                // The OK label is rebuilt as HTML bold-italic text at 14sp, while the negative
                // button only gets the text size.
                btnPositive.setText(Html.fromHtml("<b><i>" + getString(R.string.popup_ok) + "</i><b>"));

                Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextSize(14);
            }
        });

        alert.show();
    }
}
