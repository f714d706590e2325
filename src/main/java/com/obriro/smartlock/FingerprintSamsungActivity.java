/*
 * Shows a fingerprint lock screen that either unlocks the app in front or, while no engine is
 * recorded, tests whether fingerprint reading works on the device. onCreate picks the premium or
 * ad layout, starts the banner and binds the views. onPostResume starts a Reprint authentication
 * on every resume and then calls initialize to fill the title, background, blur and change-engine
 * text from preferences. onPause cancels that authentication and tears down the banner. A
 * successful scan branches on the shared "fingerprint_type" preference and on static fields of
 * ApplicationClass (top app name and package, app-start flag) to record the outcome and finish.
 */
package com.obriro.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obriro.smartlock.blurlockview.BlurView;
import com.obriro.smartlock.customtoast.TastyToast;

import java.util.Random;

public class FingerprintSamsungActivity extends Activity {

    private TextView mTextviewTitle, mTextviewChange;
    private ImageView mImageviewFinger, mImageviewBackground, mImageviewLockviewSetting;
    /**
     * Blur layer over mImageviewBackground; it is looked up and configured in initialize on each
     * resume, not in onCreate.
     */
    private BlurView mBlurView;
    private AdView mAdView;
    /**
     * Guide toast view inflated once in onCreate and shown at most once per install by
     * firstUserGuideToast.
     */
    private View mFirstGuideToastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The premium flag only chooses which layout is inflated; both layouts are expected to
        // supply every view id looked up below.
        if(SharedPreference.getInstance().getValue("preminum_version", false) ==  true) {
            setContentView(R.layout.activity_fingerprint_samsung_pro);
        } else {
            setContentView(R.layout.activity_fingerprint_samsung);
        }

        // AdMob 을 출력한다.
        MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.ad_fingerprint_activity);
        // Hides the banner for premium users and during the engine test; otherwise it loads an ad.
        showAdMob();

        // 사용자 가이드 초기화
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Kept for firstUserGuideToast, which initialize calls only while the lock_first_guide
        // preference is still true.
        mFirstGuideToastView = inflater.inflate(R.layout.toast_first_guide_lock, (ViewGroup)findViewById(R.id.layout_first_guide_lock));

        // 레이아웃 초기화
        mTextviewTitle = (TextView) findViewById(R.id.textview_finger_title);
        mImageviewFinger = (ImageView) findViewById(R.id.imageview_finger);
        mImageviewBackground = (ImageView) findViewById(R.id.imageview_finger_background);
        mTextviewChange = (TextView) findViewById(R.id.textview_change_lock_tpye_finger);
        // The settings button drawable is then dimmed to alpha 95 of 255, about 37 percent
        // opacity.
        mImageviewLockviewSetting = (ImageView) findViewById(R.id.button_lockview_setting_finger);
        ((ImageView) findViewById(R.id.button_lockview_setting_finger)).getDrawable().setAlpha(95);
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        // Starting here instead of in onCreate restarts the scan each time the screen returns to
        // the foreground; onPause cancels it before the next resume starts another.
        Reprint.initialize(this);

        Reprint.authenticate(new AuthenticationListener() {

            @Override
            public void onSuccess(int moduleTag) {

                mImageviewFinger.setImageResource(R.drawable.fingerprint_success);
                mImageviewFinger.invalidate();

                // FINGERPRINT_NOT_SET means the screen is running as the engine test: the first
                // success stores type 1, shows a success toast and finishes without unlocking
                // anything.
                if(SharedPreference.getInstance().getValue("fingerprint_type", 0) == Constants.FINGERPRINT_NOT_SET) {
                    SharedPreference.getInstance().putValue("fingerprint_type", 1);
                    TastyToast.makeText(getApplicationContext(),
                            getString(R.string.check_finger_engine_setting_success),
                            TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                    finish();
                } else {
                    // When the title app name equals the stop-protection label, success turns
                    // start_protect off, refreshes the notification and closes instead of
                    // unlocking an app.
                    if(ApplicationClass.mTopAppPackageName.equals(getString(R.string.noti_button_stop_protect))) {
                        SharedPreference.getInstance().putValue("start_protect", false);
                        new NotiManager().showNotification();
                        TastyToast.makeText(ApplicationClass.getContext(),
                                ApplicationClass.getContext().getString(R.string.protect_stop),
                                TastyToast.LENGTH_SHORT, TastyToast.INFO);
                        finish();

                    } else {
                        // 락 해제시간을 지금 시간으로 설정한다. 잠금기능 체크하기 위해
                        SharedPreference.getInstance().putValue(ApplicationClass.mTopAppPackage + "_unlock_time", System.currentTimeMillis());

                        // 앱 최초실행일때에는 MainActivity를 실행하고 종료한다.
                        if (ApplicationClass.mAppStartLock == true) {
                            // Cleared before MainActivity starts, so later successes take the
                            // normal unlock branch below.
                            ApplicationClass.mAppStartLock = false;
                            startActivity(new Intent(ApplicationClass.getContext(), MainActivity.class));
                            finish();

                        // 앱 실행시에는 이전 앱의 이름을 저장하고 액티비티를 종료한다.
                        } else {
                            // 패스워드 성공유무를 변수로 저장
                            ApplicationClass.mPassOk = true;

                            // A lock raised for an activity of this package is marked handled, and
                            // the stored previous activity is reset to NONE.
                            if (SharedPreference.getInstance().getValue("app_lock_by_activity" + ApplicationClass.mTopAppPackage, false) == true) {
                                SharedPreference.getInstance().putValue("app_lock_by_activity" + ApplicationClass.mTopAppPackage, false);
                                SharedPreference.getInstance().putValue("recognition_pre_activity", "NONE");
                            }
                            // Records which package was just unlocked and when, in static fields
                            // shared with the rest of the app.
                            ApplicationClass.mPreviousLockTime = System.currentTimeMillis();
                            ApplicationClass.mPreviousLockName = ApplicationClass.mTopAppPackage;
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {

                // A failed scan swaps in the fail icon and shows a retry toast; authentication is
                // not restarted here.
                mImageviewFinger.setImageResource(R.drawable.fingerprint_fail);
                mImageviewFinger.invalidate();

                TastyToast.makeText(getApplicationContext(),
                        getString(R.string.try_again),
                        TastyToast.LENGTH_SHORT, TastyToast.ERROR);

                // After 1000 ms the icon returns to the default image; runOnUiThread puts that
                // change on the main thread whichever looper the Handler is bound to.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mImageviewFinger.setImageResource(R.drawable.fingerprint_default);
                                mImageviewFinger.invalidate();
                            }
                        });
                    }

                }, 1000);
            }
        });

        // Runs on every resume, so title, background and blur settings changed in other screens
        // are applied on return.
        initialize();
    }

    /**
     * Dispatches on the clicked view's id; any other id is ignored.
     */
    public void onButtonClick(View view) {

        Intent intent;

        switch (view.getId()) {

            case R.id.button_lockview_setting_finger:
                // The setting screen reads this static type to know which lock view it styles;
                // this activity stays open, so the user comes back to it.
                ApplicationClass.mLockviewSettingType = Constants.LOCK_TYPE_FINGERPRINT;
                intent = new Intent(ApplicationClass.getContext(), LockviewSettingActivity.class);
                intent.setFlags(
                (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                startActivity(intent);
                break;

            case R.id.textview_change_lock_tpye_finger:

                // During the engine test, choosing another engine marks the check as failed and
                // closes the screen; otherwise the password screen opens and this one finishes.
                if(SharedPreference.getInstance().getValue("fingerprint_type", 0) == Constants.FINGERPRINT_NOT_SET) {

                    ApplicationClass.mFingerSettingFailForSamsung = true;

                    TastyToast.makeText(ApplicationClass.getContext(),
                            getString(R.string.check_finger_engine_setting_fail),
                            TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                    finish();
                } else {
                    intent = new Intent(ApplicationClass.getContext(), PasswordActivity.class);
                    intent.setFlags(
                    (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    startActivity(intent);
                    finish();
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the authenticate call in onPostResume, so no scan stays active while the
        // screen is paused.
        Reprint.cancelAuthentication();

        // The banner is removed from its parent before destroy; the instanceof test also covers a
        // null parent.
        ViewParent parent = mAdView.getParent();
        if(parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(mAdView);
        }
        mAdView.destroy();
    }

    @Override
    public void onBackPressed() {
        // 지문 캔슬 버튼 기능 방지
    }

    /**
     * The null check looks the banner up again if the field was not set before this call.
     */
    private void showAdMob() {

        if(mAdView == null) {
            mAdView = (AdView) findViewById(R.id.ad_fingerprint_activity);
        }

        // 1. AdMob 필요한지 여부 확인
        if((SharedPreference.getInstance().getValue("preminum_version", false) == true)
        || SharedPreference.getInstance().getValue("fingerprint_type", 0) == Constants.FINGERPRINT_NOT_SET) {
            // Premium users and the engine test get no banner, and no ad request is built.
            mAdView.setVisibility(View.GONE);
            return;
        }
        mAdView.setVisibility(View.VISIBLE);

        // The emulator and the listed device id receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("TEST_DEVICE_ID")
                .build();

        mAdView.loadAd(adRequest);
    }

    /**
     * Sets title, settings button, icon, background, blur and change text from preferences and
     * ApplicationClass statics; called from onPostResume.
     */
    private void initialize() {

        // In the engine test the title asks for the check and the settings button is hidden.
        if(SharedPreference.getInstance().getValue("fingerprint_type", 0) == Constants.FINGERPRINT_NOT_SET) {
            mTextviewTitle.setText(getString(R.string.check_finger_engine_title));
            mImageviewLockviewSetting.setVisibility(View.GONE);

        } else {
            mTextviewTitle.setText(ApplicationClass.mTopAppPackageName);

            // The settings button is also hidden when the locked app's name equals this app's own
            // name.
            if (ApplicationClass.mTopAppPackageName.equals(getString(R.string.app_name)) == true) {
                mImageviewLockviewSetting.setVisibility(View.GONE);
            } else {
                mImageviewLockviewSetting.setVisibility(View.VISIBLE);

                // 사용자가 잠금 설정 초기 설정시에만 출력
                if (SharedPreference.getInstance().getValue("lock_first_guide", true) == true) {
                    firstUserGuideToast();
                    SharedPreference.getInstance().putValue("lock_first_guide", false);
                }
            }
        }

        mTextviewTitle.invalidate();
        mImageviewFinger.setImageResource(R.drawable.fingerprint_default);
        mImageviewFinger.invalidate();

        // 백그라운드 이미지 설정
        if(SharedPreference.getInstance().getValue("background_image_type",
                "bg_basic_2").equals("img_user_gallery") == true) {

            // The fallback below runs only if reading throws an Exception; it then shows the
            // drawable whose name equals the stored type value.
            try {
                // 저장한 경로로부터 이미지를 읽는다.
                String imgpath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/com.obriro.smartlock/selected_img";

                Bitmap bm = BitmapFactory.decodeFile(imgpath);
                mImageviewBackground.setImageBitmap(bm);
            } catch(Exception e) {
                // 이미지를 읽다가 에러가 발생하면 설정값 이름의 drawable 을 출력한다.
                int resourceId =  getResources().getIdentifier(
                        SharedPreference.getInstance().getValue("background_image_type",
                                "bg_basic_2"), "drawable",
                        ApplicationClass.getContext().getPackageName());
                mImageviewBackground.setImageResource(resourceId);
            }

        } else if(SharedPreference.getInstance().getValue("background_image_type",
                "bg_basic_2").equals("img_user_random") == true) {
            int resourceId;
            Random rand = new Random();
            // nextInt(69)+1 yields 1 to 69 with equal chance: 68 maps to bg_basic_1, 69 to
            // bg_basic_2, and 1 to 67 to bg_premium_N, so 42 selects bg_premium_42.
            int randomNumer = rand.nextInt(69)+1;

            if(randomNumer == 68) {
                resourceId = getResources().getIdentifier("bg_basic_1",
                        "drawable", ApplicationClass.getContext().getPackageName());
            } else if(randomNumer == 69) {
                resourceId = getResources().getIdentifier("bg_basic_2",
                        "drawable", ApplicationClass.getContext().getPackageName());
            } else {
                resourceId = getResources().getIdentifier("bg_premium_"
                        + String.valueOf(randomNumer),
                        "drawable", ApplicationClass.getContext().getPackageName());
            }
            mImageviewBackground.setImageResource(resourceId);
        } else {
            // Otherwise the stored value is itself a drawable name, bg_basic_2 by default;
            // getIdentifier returns 0 when no drawable has that name.
            int resourceId =  getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type",
                    "bg_basic_2"), "drawable", ApplicationClass.getContext().getPackageName());
            mImageviewBackground.setImageResource(resourceId);
        }

        mBlurView = (BlurView) findViewById(R.id.blurview_finger_background);
        // The blur reads mImageviewBackground, so it is attached after the background image has
        // been set above.
        mBlurView.setBlurredView(mImageviewBackground);

        // Radius defaults to 10 and downsample factor to 5 when no setting is stored.
        mBlurView.setBlurRadius(SharedPreference.getInstance().getValue("setting_blur_radius", 10));
        mBlurView.setDownsampleFactor(SharedPreference.getInstance().getValue("setting_downsample", 5));
        // The NONE type gives a fully transparent overlay, argb(0, 0, 0, 0); any other type uses
        // the stored color, default OVERLAY_DEFAULT_COLOR.
        if(SharedPreference.getInstance().getValue("setting_overlay_color_type", Constants.OVERLAY_DEFAULT_COLOR) == Constants.SETTING_OVERLAY_COLOR_NONE) {
            mBlurView.setOverlayColor(Color.argb(0, 0, 0, 0));
        } else {
            mBlurView.setOverlayColor(SharedPreference.getInstance().
                    getValue("setting_overlay_color", Constants.OVERLAY_DEFAULT_COLOR));
        }

        mBlurView.invalidate();

        // 지문인식엔진 확인 전에는 다른 엔진으로 변경하는 안내 문구를 밑줄로 출력한다.
        if(SharedPreference.getInstance().getValue("fingerprint_type", 0) == Constants.FINGERPRINT_NOT_SET) {
            // Only in the engine test is the change text enlarged to 18 sp and underlined across
            // its whole length; otherwise the layout's text is kept.
            mTextviewChange.setTextSize(18.0f);
            SpannableString content = new SpannableString(getString(R.string.change_another_finger_engine));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            mTextviewChange.setText(content);
            mTextviewChange.invalidate();
        }
    }

    /**
     * Shows the guide view as a custom toast at the top edge with zero offset for LENGTH_LONG;
     * nothing is shown if the view is null.
     */
    private void firstUserGuideToast() {

        if (mFirstGuideToastView != null) {
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(mFirstGuideToastView);
            toast.show();
        }
    }
}
