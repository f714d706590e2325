/*
 * Shows a full-screen fingerprint lock over a blurred background and acts on the scan result,
 * either completing a one-time check of the fingerprint engine or unlocking the app whose label
 * and package are held in ApplicationClass static fields. onCreate picks the premium or free
 * layout and binds the views. Each onPostResume builds the FingerprintAuthHelper if needed, starts
 * listening, and reruns initialize to refresh the title, background and blur from
 * SharedPreference. onPause stops, destroys and nulls the helper, so a fresh one is built on the
 * next resume and failure results arriving after the pause are ignored. Results come in through
 * onFingerprintStatus, which writes shared static state and preferences and then finishes.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;
import com.obriro.smartlock.blurlockview.BlurView;
import com.obriro.smartlock.customtoast.TastyToast;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as the FahListener, so scan results and listening updates are delivered back
 * into this activity.
 */
public class FingerprintActivity extends Activity implements FahListener {

    private BlurView mBlurView;

    private ImageView mImageviewBackground;
    private ImageView mImageviewFinger;
    private ImageView mImageviewLockviewSetting;
    private TextView mTextviewTitle;
    private TextView mTextviewChange;

    private AdView mAdView;
    private View mFirstGuideToastView;

    /**
     * Rebuilt on each resume and set to null on pause; null means the activity is not listening.
     */
    private FingerprintAuthHelper mFAH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must define the same view ids, because every findViewById below and in
        // initialize runs against whichever layout is set here.
        if(SharedPreference.getInstance().getValue(Constants.PREMIUM_VERSION, false)){
            setContentView(R.layout.activity_fingerprint_pro);
        }else {
            setContentView(R.layout.activity_fingerprint);
        }

        // initial admob
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.ad_fingerprint_activity);
        showAdMob();

        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once here so that firstUserGuideToast can reuse the view; the root passed in is
        // looked up by id in the current layout.
        mFirstGuideToastView = li.inflate(R.layout.toast_first_guide_lock, (ViewGroup) findViewById(R.id.layout_first_guide_lock));

        // view reference
        mTextviewTitle = (TextView)findViewById(R.id.textview_finger_title);
        mImageviewFinger = (ImageView)findViewById(R.id.imageview_finger);
        mImageviewBackground = (ImageView)findViewById(R.id.imageview_finger_background);
        mImageviewLockviewSetting = (ImageView)findViewById(R.id.button_lockview_setting_finger);
        mTextviewChange = (TextView)findViewById(R.id.textview_change_lock_tpye_finger);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Built only when absent; because onPause nulls it, each resume gets a new helper before
        // startListening is called.
        if(mFAH == null) mFAH = new FingerprintAuthHelper.Builder(this, this).build();
        mFAH.startListening();

        // Runs on every resume, so the title, background, blur and overlay reread stored settings,
        // including any changed in screens opened from here.
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Relies on onPostResume having created the helper; afterwards, the null value tells the
        // failure branch of onFingerprintStatus that the activity is no longer listening.
        mFAH.stopListening();
        mFAH.onDestroy();
        mFAH = null;

        ViewParent parent = mAdView.getParent();
        if(parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(mAdView);
        }
        mAdView.destroy();
    }

    /**
     * Back is swallowed, so the screen stays up until a scan succeeds or one of the two buttons
     * leaves it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onFingerprintStatus(boolean authSuccessful, int i, @NotNull CharSequence charSequence) {
        if(authSuccessful) {

            mImageviewFinger.setImageResource(R.drawable.fingerprint_success);
            mImageviewFinger.invalidate();

            // A first success while FINGERPRINT_TYPE is still 0 only confirms that the engine
            // works: it stores 1 and closes without unlocking any app.
            if (SharedPreference.getInstance().getValue(Constants.FINGERPRINT_TYPE, 0) == Constants.FINGERPRINT_NOT_SET) {
                // fingerprint type selection
                SharedPreference.getInstance().putValue(Constants.FINGERPRINT_TYPE, 1);
                TastyToast.makeText(getApplicationContext(), getString(R.string.check_finger_engine_setting_success),
                        Toast.LENGTH_SHORT, TastyToast.SUCCESS);
                finish();

            } else {
                // unlock

                if (ApplicationClass.mTopAppPackageName.equals(getString(R.string.noti_button_stop_protect))) {
                    // The top-app label equals the stop-protect button text when this lock guards
                    // the stop action, so success turns protection off and redraws the
                    // notification instead of opening an app.
                    SharedPreference.getInstance().putValue(Constants.START_PROTECT, false);
                    new NotiManager().showNotification();
                    TastyToast.makeText(ApplicationClass.getContext(), ApplicationClass.getContext().getString(R.string.protect_stop),
                            Toast.LENGTH_SHORT, TastyToast.INFO);
                    finish();

                } else {
                    // The unlock time is kept per app under the package name plus "_unlock_time",
                    // for example "com.example.app_unlock_time", as System.currentTimeMillis.
                    SharedPreference.getInstance().putValue(ApplicationClass.mTopAppPackage + "_unlock_time", System.currentTimeMillis());
                    // The lock was raised at this app's own start: the flag is cleared and
                    // MainActivity is opened instead of returning to another app.
                    if (ApplicationClass.mAppStartLock) {
                        ApplicationClass.mAppStartLock = false;
                        startActivity(new Intent(ApplicationClass.getContext(), MainActivity.class));
                        finish();

                    } else {
                        // Sets the shared pass flag and, below, records the time and package of
                        // this unlock before closing.
                        ApplicationClass.mPassOk = true;

                        // clear the activity-based lock flag for this app
                        if (SharedPreference.getInstance().getValue(Constants.APP_LOCK_BY_ACTIVITY + ApplicationClass.mTopAppPackage, false)) {
                            SharedPreference.getInstance().putValue(Constants.APP_LOCK_BY_ACTIVITY + ApplicationClass.mTopAppPackage, false);
                            SharedPreference.getInstance().putValue(Constants.RECOGNITION_PRE_ACTIVITY, "NONE");
                        }

                        ApplicationClass.mPreviousLockTime = System.currentTimeMillis();
                        ApplicationClass.mPreviousLockName = ApplicationClass.mTopAppPackage;
                        finish();
                    }
                }
            }

        }else {
            // The null check drops failure results that arrive after onPause has released the
            // helper.
            if(mFAH != null) {
                mImageviewFinger.setImageResource(R.drawable.fingerprint_fail);
                mImageviewFinger.invalidate();
                TastyToast.makeText(getApplicationContext(), getString(R.string.try_again), Toast.LENGTH_SHORT, TastyToast.ERROR);

                // Shows the fail icon for 1000 ms, then restores the default icon on the UI
                // thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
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
        }
    }

    @Override
    public void onFingerprintListening(boolean b, long l) {
    }

    /**
     * Click handler for the setting button and the change-lock-type link, chosen by view id.
     */
    public void onButtonClick(View view) {
        switch (view.getId()){
            case R.id.button_lockview_setting_finger:
                // Records the fingerprint lock type in shared state before opening the lock view
                // settings.
                ApplicationClass.mLockviewSettingType = Constants.LOCK_TYPE_FINGERPRINT;
                startActivity(new Intent(ApplicationClass.getContext(), LockviewSettingActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case R.id.textview_change_lock_tpye_finger:
                // While the engine check is pending, the link goes to FingerprintSamsungActivity
                // to try the other engine; otherwise it goes to PasswordActivity. Both paths then
                // finish this screen.
                if(SharedPreference.getInstance().getValue(Constants.FINGERPRINT_TYPE, 0) == Constants.FINGERPRINT_NOT_SET) {
                    // when fingerprint type is not set
                    TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.check_finger_engine_again),
                            Toast.LENGTH_SHORT, TastyToast.DEFAULT);
                    startActivity(new Intent(ApplicationClass.getContext(), FingerprintSamsungActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }else{
                    startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                finish();
                break;
            default:
                break;
        }
    }

    private void showAdMob(){
        // onCreate has already bound mAdView, so this lookup runs only if the field is still null.
        if(mAdView == null) mAdView = (AdView) findViewById(R.id.ad_fingerprint_activity);
        // set adview
        if(SharedPreference.getInstance().getValue(Constants.PREMIUM_VERSION, false) ||
                SharedPreference.getInstance().getValue(Constants.FINGERPRINT_TYPE, 0) == Constants.FINGERPRINT_NOT_SET){
            // Ads stay hidden for premium users and during the engine check, while
            // FINGERPRINT_TYPE is still 0; otherwise a new request is loaded.
            mAdView.setVisibility(View.GONE);
        }else{
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    private void initialize(){
        // view setting
        if(SharedPreference.getInstance().getValue(Constants.FINGERPRINT_TYPE, 0) == Constants.FINGERPRINT_NOT_SET){
            // if fingerprint type absent
            mTextviewTitle.setText(getString(R.string.check_finger_engine_title));
            // During the engine check, the title shows the check prompt and the setting button is
            // hidden.
            mImageviewLockviewSetting.setVisibility(View.GONE);

        }else{
            mTextviewTitle.setText(ApplicationClass.mTopAppPackageName);

            // don't need lock view setting for this app itself
            if(ApplicationClass.mTopAppPackageName.equals(getString(R.string.app_name))){
                // No lock view setting is offered when the guarded app is this one, matched by its
                // app_name label.
                mImageviewLockviewSetting.setVisibility(View.GONE);

            }else{
                // show lock view setting
                mImageviewLockviewSetting.setVisibility(View.VISIBLE);
                // The guide toast shows only once: the flag defaults to true and is cleared right
                // after showing.
                if(SharedPreference.getInstance().getValue("lock_first_guide", true)){
                    firstUserGuideToast();
                    SharedPreference.getInstance().putValue("lock_first_guide", false);
                }
            }
        }
        mTextviewTitle.invalidate();

        mImageviewFinger.setImageResource(R.drawable.fingerprint_default);
        mImageviewFinger.invalidate();


        // background image
        if(SharedPreference.getInstance().getValue(Constants.BACKGROUND_IMG_TYPE, "bg_basic_2").equals(Constants.IMG_USER_GALLERY)) {
            // Gallery mode decodes the saved image from <external
            // storage>/com.obriro.smartlock/selected_img; if that throws, the stored type string
            // is resolved as a drawable name instead.
            try {
                // get user selected background image path
                String imgpath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + Constants.MY_PACKAGE_NAME + "/" + Constants.USER_IMG_NAME;
                Bitmap bm = BitmapFactory.decodeFile(imgpath);
                mImageviewBackground.setImageBitmap(bm);
            } catch (Exception e) {
                int resourceId = this.getResources().getIdentifier(
                        SharedPreference.getInstance().getValue(Constants.BACKGROUND_IMG_TYPE, "bg_basic_2"),
                        "drawable", ApplicationClass.getContext().getPackageName());
                mImageviewBackground.setImageResource(resourceId);
            }
        }
        else if(SharedPreference.getInstance().getValue(Constants.BACKGROUND_IMG_TYPE, "bg_basic_2").equals(Constants.IMG_USER_RANDOM)) {
            // random image
            Random rand = new Random();
            // nextInt(69) + 1 yields 1 to 69: 68 picks bg_basic_1, 69 picks bg_basic_2, and 1 to
            // 67 pick bg_premium_N, so 42 gives bg_premium_42.
            int randomNumer = rand.nextInt(Constants.BG_IMG_MAX+2) + 1;
            int resourceId;

            if(randomNumer == Constants.BG_IMG_MAX+1)
                resourceId = this.getResources().getIdentifier("bg_basic_1", "drawable", ApplicationClass.getContext().getPackageName());
            else if(randomNumer == Constants.BG_IMG_MAX+2)
                resourceId = this.getResources().getIdentifier("bg_basic_2", "drawable", ApplicationClass.getContext().getPackageName());
            else
                resourceId = this.getResources().getIdentifier("bg_premium_"+String.valueOf(randomNumer), "drawable", ApplicationClass.getContext().getPackageName());

            mImageviewBackground.setImageResource(resourceId);
        }
        else{
            // Any other stored value is taken as a drawable name and looked up with getIdentifier.
            int resourceId = this.getResources().getIdentifier(
                    SharedPreference.getInstance().getValue(Constants.BACKGROUND_IMG_TYPE, "bg_basic_2"),
                    "drawable", ApplicationClass.getContext().getPackageName());
            mImageviewBackground.setImageResource(resourceId);
        }
        // blur
        mBlurView = (BlurView)findViewById(R.id.blurview_finger_background);
        // The blur view blurs the background image view, using a radius and downsample factor read
        // with defaults of 10 and 5.
        mBlurView.setBlurredView(mImageviewBackground);
        mBlurView.setBlurRadius(SharedPreference.getInstance().getValue(Constants.SETTING_BLUR_RADIUS, 10));
        mBlurView.setDownsampleFactor(SharedPreference.getInstance().getValue(Constants.SETTING_DOWNSAMPLE, 5));
        //user define overlay color
        if(SharedPreference.getInstance().getValue(Constants.SETTING_OVERLAY_COLOR_TYPE, Constants.OVERLAY_DEFAULT_COLOR) == Constants.SETTING_OVERLAY_COLOR_NONE) {
            // An overlay type equal to SETTING_OVERLAY_COLOR_NONE (0) gives a fully transparent
            // overlay; any other value uses the stored colour, defaulting to grey at alpha 40.
            mBlurView.setOverlayColor(Color.argb(0,0,0,0));
        }else{
            mBlurView.setOverlayColor(SharedPreference.getInstance().getValue(Constants.SETTING_OVERLAY_COLOR, Constants.OVERLAY_DEFAULT_COLOR));
        }
        mBlurView.invalidate();

        if(SharedPreference.getInstance().getValue(Constants.FINGERPRINT_TYPE, 0) == Constants.FINGERPRINT_NOT_SET){
            // In engine check mode, the change link becomes an underlined prompt of size 18 to try
            // another engine; the span covers the whole string, from 0 to its length.
            mTextviewChange.setTextSize(18);
            SpannableString content = new SpannableString(getString(R.string.change_another_finger_engine));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            mTextviewChange.setText(content);
            mTextviewChange.invalidate();
        }
    }

    private void firstUserGuideToast(){
        // Skipped when the guide view was not inflated; otherwise the view is shown as a long
        // toast at the top of the screen.
        if(mFirstGuideToastView != null) {
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(mFirstGuideToastView);
            toast.show();
        }
    }
}
