/*
 * Shows a full-screen numeric lock over a blurred background and decides what a correct entry
 * unlocks. onCreate sets up the window and banner ad once. onResume calls initialize each time,
 * which rebuilds the title, background, blur settings and expected password from SharedPreference.
 * Static flags in ApplicationClass steer the flow: mChangePassword switches to set-password mode,
 * mAppStartLock marks a lock shown when this app starts, and mTopAppPackage and mTopAppPackageName
 * identify what is being unlocked. BlurLockView reports entries through correct, incorrect and
 * input, and onClick routes to the pattern screen or the lockview setting screen.
 */
package com.obriro.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obriro.smartlock.blurlockview.BlurLockView;
import com.obriro.smartlock.customtoast.TastyToast;

import java.util.Random;

import static com.obriro.smartlock.ApplicationClass.mAppStartLock;
import static com.obriro.smartlock.ApplicationClass.mChangePassword;
import static com.obriro.smartlock.ApplicationClass.mLockviewSettingType;
import static com.obriro.smartlock.ApplicationClass.mNeedRestart;
import static com.obriro.smartlock.ApplicationClass.mPassOk;
import static com.obriro.smartlock.ApplicationClass.mPreviousLockName;
import static com.obriro.smartlock.ApplicationClass.mPreviousLockTime;
import static com.obriro.smartlock.ApplicationClass.mTopAppPackage;
import static com.obriro.smartlock.ApplicationClass.mTopAppPackageName;
import static com.obriro.smartlock.Constants.OVERLAY_DEFAULT_COLOR;

/**
 * Acts as its own click listener for the setting icon and BlurLockView's left button, and as the
 * password listener BlurLockView calls with each result.
 */
public class PasswordActivity extends Activity implements View.OnClickListener, BlurLockView.OnPasswordInputListener {
    private BlurLockView mBlurLockView;
    private ImageView mImageviewPassword;
    private TextView mTextviewTitle;
    private AdView mAdView;
    private ImageView mButtonLockviewSetting;

    /**
     * first guide toast
     */
    private View mFirstGuideToastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the framework rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_password);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = findViewById(R.id.ad_password_activity);
        // Whether the banner actually loads depends on premium state, the FIRST_ENTER extra and
        // mChangePassword, as checked in showAdMob.
        showAdMob();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When another screen sets mNeedRestart, this instance finishes and launches a fresh one.
        // The flag is cleared first so the new instance's onResume does not relaunch again.
        // initialize still runs on this finishing instance.
        if (mNeedRestart) {
            mNeedRestart = false;
            finish();
            startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }

        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing zero for both animations suppresses the exit transition, so the lock disappears
        // without sliding.
        overridePendingTransition(0, 0);
        // Set-password mode is cleared whenever the screen leaves the foreground, so the next lock
        // opens in verify mode unless a caller sets the flag again.
        mChangePassword = false;
        // The ad view is detached from its parent before destroy so the layout no longer holds the
        // destroyed view.
        ViewParent parent = mAdView.getParent();
        if (parent != null) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mAdView);
            }
        }
        mAdView.destroy();
    }

    /**
     * Back is swallowed, so the lock can only be left by a correct entry or one of its buttons.
     */
    @Override
    public void onBackPressed() {
        //do nothing!
    }

    /**
     * initialize.
     */
    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The guide toast's view is inflated on every resume, but firstUserGuideToast only shows
        // it once, as gated below.
        mFirstGuideToastView = inflater.inflate(R.layout.toast_first_guide_lock, (ViewGroup) findViewById(R.id.layout_first_guide_lock));

        mTextviewTitle = findViewById(R.id.textview_password_title);

        // The title shows the name of the app being unlocked. Set-password mode overwrites it
        // further down.
        mTextviewTitle.setText(ApplicationClass.mTopAppPackageName);
        mTextviewTitle.invalidate();

        mButtonLockviewSetting = findViewById(R.id.button_lockview_setting_password);
        mButtonLockviewSetting.setOnClickListener(this);

        // The setting icon is hidden when the lock is for this app itself, for the set-password
        // title, or while changing the password. Only when it is visible is the one-time guide
        // toast shown, and "lock_first_guide" is then stored as false so it never repeats.
        if (ApplicationClass.mTopAppPackageName.equals(getString(R.string.app_name)) ||
                ApplicationClass.mTopAppPackageName.equals(getString(R.string.set_pass_title)) ||
                mChangePassword) {
            mButtonLockviewSetting.setVisibility(View.GONE);
        } else {
            mButtonLockviewSetting.setVisibility(View.VISIBLE);

            //set first user guide
            if (SharedPreference.getInstance().getValue("lock_first_guide", true)) {
                firstUserGuideToast();
                SharedPreference.getInstance().putValue("lock_first_guide", false);
            }
        }

        mImageviewPassword = findViewById(R.id.imageview_password);

        // The "background_image_type" preference picks one of three sources: a gallery image file,
        // a random drawable, or a drawable named by the preference value itself (default
        // "bg_basic_2").
        if (SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2").equals("img_user_gallery")) {
            try {
                //set image take from gallery
                String imgpath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/com.obriro.smartlock/" + "selected_img";
                // The gallery choice is read from a fixed file under external storage.
                Bitmap bm = BitmapFactory.decodeFile(imgpath);
                mImageviewPassword.setImageBitmap(bm);

            } catch (Exception e) {
                //set default image
                int resId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"),
                        "drawable", ApplicationClass.getContext().getPackageName());
                // The fallback looks up a drawable whose name is the stored preference value.
                mImageviewPassword.setImageResource(resId);

            }
        } else if (SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2").equals("img_user_random")) {
            //set random image
            int resId;
            Random rand = new Random();
            // nextInt(69) + 1 yields 1 to 69. For example, 68 picks bg_basic_1, 69 picks
            // bg_basic_2, and 5 picks "bg_premium_5", so drawables bg_premium_1 to bg_premium_67
            // are in play.
            int randomNumer = rand.nextInt(69) + 1;
            if (randomNumer == 68) {
                resId = getResources().getIdentifier("bg_basic_1", "drawable", ApplicationClass.getContext().getPackageName());
            } else if (randomNumer == 69) {
                resId = getResources().getIdentifier("bg_basic_2", "drawable", ApplicationClass.getContext().getPackageName());
            } else {
                resId = getResources().getIdentifier("bg_premium_" + String.valueOf(randomNumer), "drawable", ApplicationClass.getContext().getPackageName());
            }
            mImageviewPassword.setImageResource(resId);

        } else {
            //set password screen image
            int resId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"),
                    "drawable", ApplicationClass.getContext().getPackageName());
            mImageviewPassword.setImageResource(resId);
        }


        mBlurLockView = (BlurLockView) findViewById(R.id.blurlockview);
        // The blur is computed from the background image view, so the image must be set before
        // this call for the first frame to match.
        mBlurLockView.setBlurredView(mImageviewPassword);

        mTextviewTitle.setText(ApplicationClass.mTopAppPackageName);
        // The expected password comes from the "password" preference and defaults to "1234" when
        // none is stored.
        mBlurLockView.setCorrectPassword(SharedPreference.getInstance().getValue("password", "1234"));
        mBlurLockView.setTitle("");
        mBlurLockView.setLeftButton("CHANGE TYPE");
        mBlurLockView.setRightButton("BACK SPACE");
        mBlurLockView.setTypeface(getTypeface());
        mBlurLockView.getLeftButton().setTextSize(16f);
        mBlurLockView.getRightButton().setTextSize(16f);
        mBlurLockView.getTitle().setTextSize(22f);
        // Only the left button gets this listener, so any click in onClick that is not the setting
        // icon is treated as the change-type button.
        mBlurLockView.getLeftButton().setOnClickListener(this);
        // Normal verification runs with first-enter off. Set-password mode below turns it on and
        // hides the change-type button.
        mBlurLockView.setFirstEnter(false);

        //when change password
        if (mChangePassword) {
            mTextviewTitle.setText(getString(R.string.set_pass_title));
            mBlurLockView.setFirstEnter(true);
            mBlurLockView.getLeftButton().setVisibility(View.GONE);
        }

        mBlurLockView.setOnPasswordInputListener(this);
        overridePendingTransition(0, 0);
        // mPassOk is reset on every resume, so it becomes true only after a correct entry in the
        // default branch of correct.
        mPassOk = false;

        setViewParameters();

    }

    /**
     * show AdMob
     */
    private void showAdMob() {
        // If the password layout has no ad view under its own id, the fingerprint screen's id is
        // tried instead.
        if (mAdView == null) {
            mAdView = findViewById(R.id.ad_fingerprint_activity);
        }
        // The ad loads only for non-premium users, when the launching intent lacks a true
        // FIRST_ENTER extra, and outside set-password mode. Otherwise the view is hidden.
        if (!SharedPreference.getInstance().getValue("preminum_version", false) && !getIntent().getBooleanExtra("FIRST_ENTER", false) && !mChangePassword) {
            mAdView.setVisibility(View.VISIBLE);
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * get fonts
     */
    private Typeface getTypeface() {
        // A TYPEFACE extra of "SAN" loads the bundled font from assets. Both "DEFAULT" and any
        // other value, including a missing extra, give Typeface.DEFAULT.
        return "SAN".equals(getIntent().getStringExtra("TYPEFACE")) ?
                Typeface.createFromAsset(getAssets(), "fonts/San Francisco Regular.ttf")
                : "DEFAULT".equals(getIntent().getStringExtra("TYPEFACE")) ?
                Typeface.DEFAULT
                : Typeface.DEFAULT;
    }

    @Override
    public void correct(String inputPassword) {
        // The unlock timestamp is stored under the protected package name plus "_unlock_time",
        // giving each app its own key.
        SharedPreference.getInstance().putValue(mTopAppPackage + "_unlock_time", System.currentTimeMillis());

        // A correct entry has three outcomes. A lock shown at app start opens MainActivity. The
        // stop-protect notification action turns protection off and refreshes the notification.
        // Otherwise the locked app is released.
        if (mAppStartLock) {
            mAppStartLock = false;
            startActivity(new Intent(ApplicationClass.getContext(), MainActivity.class));
            finish();
        } else if (mTopAppPackageName.equals(getString(R.string.noti_button_stop_protect))) {
            SharedPreference.getInstance().putValue("start_protect", false);
            new NotiManager().showNotification();
            TastyToast.makeText(ApplicationClass.getContext(), ApplicationClass.getContext().getString(R.string.protect_stop), TastyToast.LENGTH_SHORT, TastyToast.INFO);
            finish();

        } else {
            // The per-app "app_lock_by_activity" flag is cleared once used, and
            // "recognition_pre_activity" is reset to "NONE". The unlock time and package are then
            // kept in the statics for other components to read.
            mPassOk = true;
            if (SharedPreference.getInstance().getValue("app_lock_by_activity" + mTopAppPackage, false)) {
                SharedPreference.getInstance().putValue("app_lock_by_activity" + mTopAppPackage, false);
                SharedPreference.getInstance().putValue("recognition_pre_activity", "NONE");
            }
            mPreviousLockTime = System.currentTimeMillis();
            mPreviousLockName = mTopAppPackage;

            finish();

        }

    }

    @Override
    public void incorrect(String inputPassword) {
        // Only a toast is shown; resetting the entered digits is left to BlurLockView.
        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.try_again), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
    }

    /**
     * Individual digit entries need no handling here.
     */
    @Override
    public void input(String inputPassword) {

    }

    /**
     * set view parameters.
     */
    public void setViewParameters() {
        // Blur radius defaults to 10 and downsample factor to 5 when the settings screen has
        // stored nothing.
        mBlurLockView.setBlurRadius(SharedPreference.getInstance().getValue("setting_blur_radius", 10));
        mBlurLockView.setDownsampleFactor(SharedPreference.getInstance().getValue("setting_downsample", 5));

        //set view color
        if (SharedPreference.getInstance().getValue("setting_overlay_color_type", OVERLAY_DEFAULT_COLOR) == Constants.SETTING_OVERLAY_COLOR_NONE) {
            mBlurLockView.setOverlayColor(Color.argb(0, 0, 0, 0));
        } else {
            mBlurLockView.setOverlayColor(SharedPreference.getInstance().getValue("setting_overlay_color", OVERLAY_DEFAULT_COLOR));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_lockview_setting_password) {
            // Recording LOCK_TYPE_NUMBER tells the settings screen which lock it is styling. This
            // activity stays open underneath.
            mLockviewSettingType = Constants.LOCK_TYPE_NUMBER;
            startActivity(new Intent(ApplicationClass.getContext(), LockviewSettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            // The change-type button switches to the pattern lock and finishes this screen, so
            // only one lock screen remains.
            startActivity(new Intent(ApplicationClass.getContext(), PatternActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }
    }

    /**
     * first user guide toast.
     */
    private void firstUserGuideToast() {

        // The toast uses the inflated guide layout, pinned to the top for the long duration.
        if (mFirstGuideToastView != null) {
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(mFirstGuideToastView);
            toast.show();
        }
    }
}
