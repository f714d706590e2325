/*
 * Requests the location and storage permissions at runtime, one pair at a time, and unlocks Next
 * once both pairs are granted or the user has answered the ask-again dialog. mRequestCnt counts
 * the pairs found missing at resume, and every permission result decrements it. When it reaches
 * zero, onRequestPermissionsResult either enables Next or offers one more request. Any answer to
 * the location request chains into the storage request. A fingerprint permission is also requested
 * on each resume, but no flag tracks it.
 */
package com.obriro.smartlock;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class SetupWizard2 extends AppCompatActivity {

    /**
     * The request codes tell the two chained requests apart in onRequestPermissionsResult; the
     * fingerprint request uses 300, which no branch checks.
     */
    final int MY_PERMISSIONS_REQUEST_1 = 100;
    final int MY_PERMISSIONS_REQUEST_2 = 200;

    private Button mButtonRequest;
    private Button mButtonNext;

    /**
     * mPermission1 tracks location and mPermission2 tracks storage. mLastRequest marks that the
     * user accepted the ask-again dialog, after which Next is enabled whatever the answers.
     */
    private boolean mPermission1 = false;
    private boolean mPermission2 = false;
    private boolean mLastRequest = false;
    /**
     * The number of pairs still awaiting an answer: checkPermission adds one for each missing
     * pair, and each permission result subtracts one.
     */
    private int mRequestCnt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard2);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        mButtonRequest = (Button)findViewById(R.id.button_setupwizard2_1);
        mButtonNext = (Button)findViewById(R.id.button_setupwizard2_2);

        mButtonRequest.setBackgroundColor(getResources().getColor(R.color.primary_light3));
        mButtonNext.setBackgroundColor(getResources().getColor(R.color.light_gray));

        stopService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume so that the count and the second-chance flag start fresh before
        // being recomputed below.
        mRequestCnt = 0;
        mLastRequest = false;

        // Asked for alone and never counted in mRequestCnt, yet its result still reaches
        // onRequestPermissionsResult and decrements the count.
        requestPermission(Manifest.permission.USE_FINGERPRINT,300);

        // Worked example: with nothing granted, mRequestCnt becomes 2. Tapping Request answers
        // location (count 1), which triggers the storage request (count 0), and then either Next
        // is enabled or the dialog appears.
        mPermission1 = checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        mPermission2 = checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Enables Next 200 ms after resume when both pairs are already granted, using the flags
        // computed just above.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mPermission1 && mPermission2) {
                    mButtonRequest.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    mButtonRequest.setEnabled(false);
                    mButtonNext.setBackgroundColor(getResources().getColor(R.color.primary_light3));
                    mButtonNext.setEnabled(true);
                }
            }
        };
        mHandler.sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void onBackPressed() {

    }

    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.button_setupwizard2_1:
                requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, MY_PERMISSIONS_REQUEST_1);
                break;
            case R.id.button_setupwizard2_2:
                // Moves on to SetupWizard3 and finishes this screen, so it is not left behind in
                // the back stack.
                startActivity(new Intent(ApplicationClass.getContext(), SetupWizard3.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
                finish();
                break;
        }
    }

    /**
     * Returns true only when both permissions are granted; otherwise it counts the pair in
     * mRequestCnt and returns false. SetupWizard1 opens this screen only on API 23 and later, the
     * level that checkSelfPermission needs.
     */
    private boolean checkPermission(String permission1, String permission2) {
        if (!((checkSelfPermission(permission1) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(permission2) == PackageManager.PERMISSION_GRANTED)))
            mRequestCnt++;
        else
            return true;

        return false;
    }

    /**
     * Requests only on API 23 and later, and only if the permission is not already held, so a
     * granted permission produces no dialog and no callback.
     */
    private void requestPermission(String permission, int code) {
        if(Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED))
            requestPermissions(new String[]{permission}, code);
    }

    /**
     * Requests both permissions together whenever either one is missing.
     */
    private void requestPermission(String permission1, String permission2, int code) {
        if(Build.VERSION.SDK_INT >= 23 && ((checkSelfPermission(permission1) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(permission2) != PackageManager.PERMISSION_GRANTED)))
            requestPermissions(new String[]{permission1, permission2}, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Decrements for any request code, including the fingerprint request.
        mRequestCnt--;

        // Storage is requested once location has been answered, granted or not, so the two system
        // dialogs are chained instead of shown at once, and each counted request gets its answer.
        if(requestCode == MY_PERMISSIONS_REQUEST_1)
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_2);

        // If request is cancelled, the result arrays are empty.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0] is read, so a pair counts as granted when its first permission,
            // coarse location or read storage, is granted.
            if(requestCode == MY_PERMISSIONS_REQUEST_1) {
                mPermission1 = true;
            }
            if(requestCode == MY_PERMISSIONS_REQUEST_2)
                mPermission2 = true;
        }
        // Acts once no counted request is still pending. For example, location denied and storage
        // granted with mLastRequest false brings up the ask-again dialog, while with mLastRequest
        // true any outcome just enables Next.
        if(mRequestCnt <= 0) {
            if(mLastRequest || (mPermission1 && mPermission2))
            {
                mButtonNext.setEnabled(true);
            }
            else
                showRequestAgainDialog();
        }
    }

    /**
     * A modal choice after a refused round: OK sets mLastRequest and asks for both pairs again
     * without adding to mRequestCnt, and No enables Next at once. setCancelable(false) leaves
     * these two buttons as the only way out.
     */
    private void showRequestAgainDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.custom_dialog2, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,  R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getString(R.string.popup_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mLastRequest = true;
                                requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, MY_PERMISSIONS_REQUEST_1);
                                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_2);
                            }
                        })

                .setNegativeButton(getString(R.string.popup_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mButtonNext.setEnabled(true);
                            }
                        });

        final AlertDialog alert = alertDialogBuilder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // The buttons are looked up in the show listener because the dialog creates them
                // when it is shown. Both get 14 sp text, and OK's label is rebuilt from HTML with
                // bold and italic tags.
                Button btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setTextSize(14);
                btnPositive.setText(Html.fromHtml("<b><i>" + getString(R.string.popup_ok) + "</i><b>"));
                Button btnNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setTextSize(14);
            }
        });

        alert.show();
    }

}
