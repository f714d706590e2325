/*
 * Screen where the user picks one of three lock types, number, pattern or fingerprint, saved as
 * "lock_type" in SharedPreference. onResume reads the saved value and passes the matching text
 * view id to setType, which highlights that row, shows its check mark and example image, and
 * writes the value back. Taps reach onButtonClick, which accepts the first two types directly but
 * gates the fingerprint type: Samsung devices go through a confirmation dialog whose OK button
 * applies it, while other devices need API 23, the fingerprint permission, sensor hardware and
 * enrolled fingerprints. Choosing fingerprint while "fingerprint_type" is still unset also opens
 * FingerprintActivity.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class LockTypeSettingActivity extends AppCompatActivity {

    /**
     * Rows for types 1 to 3, that is number, pattern and fingerprint; the selected row is drawn in
     * primary_light2 and the others in gray.
     */
    private TextView mTextviewType1;
    private TextView mTextviewType2;
    private TextView mTextviewType3;

    private ImageView mImageviewCheck1;
    private ImageView mImageviewCheck2;
    private ImageView mImageviewCheck3;

    private ImageView mImageviewLockTypeExam;

    /**
     * Stays null below API 23, where FingerprintManager does not exist.
     */
    FingerprintManager mFingerprintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_type_setting);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        setupActionBar();

        mTextviewType1 = (TextView) findViewById(R.id.textview_setting_locktype1);
        mTextviewType2 = (TextView) findViewById(R.id.textview_setting_locktype2);
        mTextviewType3 = (TextView) findViewById(R.id.textview_setting_locktype3);

        // Row 1 starts highlighted; onResume then applies the saved type.
        mTextviewType1.setTextColor(getResources().getColor(R.color.primary_light2));
        mTextviewType2.setTextColor(Color.GRAY);
        mTextviewType3.setTextColor(Color.GRAY);

        mImageviewCheck1 = (ImageView) findViewById(R.id.imageview_setting_check1);
        mImageviewCheck2 = (ImageView) findViewById(R.id.imageview_setting_check2);
        mImageviewCheck3 = (ImageView) findViewById(R.id.imageview_setting_check3);

        mImageviewLockTypeExam = (ImageView) findViewById(R.id.imageview_setting_locktype_exam);

        if(Build.VERSION.SDK_INT >= 23) {
            mFingerprintManager = (FingerprintManager) ApplicationClass.getContext().getSystemService(FINGERPRINT_SERVICE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An absent value reads as LOCK_TYPE_NUMBER; a value matching no case leaves the views as
        // onCreate set them.
        switch (SharedPreference.getInstance().getValue("lock_type", Constants.LOCK_TYPE_NUMBER)) {
            case Constants.LOCK_TYPE_NUMBER:
                setType(R.id.textview_setting_locktype1);
                break;
            case Constants.LOCK_TYPE_PATTERN:
                setType(R.id.textview_setting_locktype2);
                break;
            case Constants.LOCK_TYPE_FINGERPRINT:
                setType(R.id.textview_setting_locktype3);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow enabled in setupActionBar, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void onButtonClick(View view) {
        // Calls ApplicationClass.noticeVibrator on every click, before any branch, including the
        // complete button.
        ApplicationClass.noticeVibrator();

        switch(view.getId()) {
            case R.id.textview_setting_locktype1:
                setType(view.getId());
                break;

            case R.id.textview_setting_locktype2:
                setType(view.getId());
                break;

            case R.id.textview_setting_locktype3:

                // SAMSUNG 단말 지문 OS버전별 체크
                if(Build.MANUFACTURER.toLowerCase().equals("samsung")) {
                    // Breaks out before the checks below and before setType, so on this path the
                    // type changes only if the user confirms in the dialog.
                    showCheckSamsungDeviceDialog();
                    break;
                }

                else {
                    // Non-Samsung devices below API 23 get a toast and keep the previous type.
                    if (Build.VERSION.SDK_INT < 23) {
                        Toast.makeText(this, getString(R.string.fingerprint_not_support), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // 지문 매니저가 없으면 다시 가져옴
                if(mFingerprintManager == null) {
                    mFingerprintManager = (FingerprintManager) ApplicationClass.getContext().getSystemService(FINGERPRINT_SERVICE);
                }

                // 지문 스캔이 가능한 휴대폰 체크
                if(ActivityCompat.checkSelfPermission(ApplicationClass.getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints()) {
                    // A stored fingerprint_type that is absent reads as 0; while it equals
                    // FINGERPRINT_NOT_SET, FingerprintActivity is opened, but startActivity
                    // returns at once, so setType below still saves the fingerprint type before
                    // that screen finishes.
                    if(SharedPreference.getInstance().getValue("fingerprint_type", 0) == Constants.FINGERPRINT_NOT_SET) {
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from this activity; SINGLE_TOP reuses an
                        // instance already on top.
                        startActivity(new Intent(ApplicationClass.getContext(), FingerprintActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                }

                else {
                    // Without permission, sensor or enrolled fingerprints the user gets a toast
                    // and the previous type stays.
                    Toast.makeText(this, getString(R.string.fingerprint_not_support), Toast.LENGTH_SHORT).show();
                    break;
                }

                setType(view.getId());
                break;

            case R.id.button_setting_locktype_complete:
                // Nothing is saved here, since setType stored each selection when it was tapped.
                finish();
                break;
        }
    }

    /**
     * Updates the highlight, check marks and example image and saves the matching number.
     */
    private void setType(int viewId) {
        // Each case sets all three rows, so exactly one is highlighted after any call; an id not
        // listed changes nothing and saves nothing.
        switch (viewId) {
            case R.id.textview_setting_locktype1:
                mTextviewType1.setTextColor(getResources().getColor(R.color.primary_light2));
                mTextviewType2.setTextColor(Color.GRAY);
                mTextviewType3.setTextColor(Color.GRAY);

                mImageviewCheck1.setVisibility(View.VISIBLE);
                mImageviewCheck2.setVisibility(View.GONE);
                mImageviewCheck3.setVisibility(View.GONE);

                mImageviewLockTypeExam.setImageResource(R.drawable.lock_type1);

                SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_NUMBER);
                break;

            case R.id.textview_setting_locktype2:
                mTextviewType1.setTextColor(Color.GRAY);
                mTextviewType2.setTextColor(getResources().getColor(R.color.primary_light2));
                mTextviewType3.setTextColor(Color.GRAY);

                mImageviewCheck1.setVisibility(View.GONE);
                mImageviewCheck2.setVisibility(View.VISIBLE);
                mImageviewCheck3.setVisibility(View.GONE);

                mImageviewLockTypeExam.setImageResource(R.drawable.lock_type2);

                SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_PATTERN);
                break;

            case R.id.textview_setting_locktype3:
                mTextviewType1.setTextColor(Color.GRAY);
                mTextviewType2.setTextColor(Color.GRAY);
                mTextviewType3.setTextColor(getResources().getColor(R.color.primary_light2));

                mImageviewCheck1.setVisibility(View.GONE);
                mImageviewCheck2.setVisibility(View.GONE);
                mImageviewCheck3.setVisibility(View.VISIBLE);

                mImageviewLockTypeExam.setImageResource(R.drawable.lock_type3);

                SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_FINGERPRINT);
                break;
        }
    }

    /**
     * Asks Samsung users to confirm the fingerprint type in a non-cancelable dialog built from
     * custom_dialog2; the choice is applied only from its OK button.
     */
    private void showCheckSamsungDeviceDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.custom_dialog2, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setView(promptView);

        TextView dialogTextviewTitle = (TextView) promptView.findViewById(R.id.textview_dialog_title);
        dialogTextviewTitle.setText(getResources().getString(R.string.check_samsung_fingerprint_title));

        TextView dialogTextviewDesc = (TextView) promptView.findViewById(R.id.textview_dialog_desc);
        dialogTextviewDesc.setText(getResources().getString(R.string.check_samsung_fingerprint_desc));

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {
                                // Repeats setType's fingerprint branch inline, then opens
                                // FingerprintActivity when no fingerprint is set; unlike the other
                                // path, no permission, hardware or enrolment check runs here.
                                public void onClick(DialogInterface dialog, int id) {
                                    mTextviewType1.setTextColor(Color.GRAY);
                                    mTextviewType2.setTextColor(Color.GRAY);
                                    mTextviewType3.setTextColor(getResources().getColor(R.color.primary_light2));

                                    mImageviewCheck1.setVisibility(View.GONE);
                                    mImageviewCheck2.setVisibility(View.GONE);
                                    mImageviewCheck3.setVisibility(View.VISIBLE);

                                    mImageviewLockTypeExam.setImageResource(R.drawable.lock_type3);

                                    SharedPreference.getInstance().putValue("lock_type", Constants.LOCK_TYPE_FINGERPRINT);

                                    if(SharedPreference.getInstance().getValue("fingerprint_type", 0) == Constants.FINGERPRINT_NOT_SET) {
                                        startActivity(new Intent(ApplicationClass.getContext(), FingerprintActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                    }
                                }
                            });

        alertDialogBuilder
                .setNegativeButton(getString(R.string.popup_no), new DialogInterface.OnClickListener() {
                            // No leaves every row and the saved type unchanged.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        final AlertDialog alert = alertDialogBuilder.create();
        // The buttons are restyled in the show listener, since getButton finds them only once the
        // dialog's views exist at show time.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextSize(14);
                btnPositive.setText(Html.fromHtml("<b><i>" + getString(R.string.popup_ok) + "</i><b>"));

                Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setTextSize(14);
            }
        });

        alert.show();
    }
}
