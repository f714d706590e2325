/*
 * Draws a pattern lock over a blurred background and handles both setting a new pattern and
 * checking an entered one. Setup mode is on when "first_pattern" is true or "user_pattern" is
 * empty. In setup mode the pattern must be drawn twice; the first draw is held in mPatternTemp and
 * only a matching second draw is stored. Otherwise each drawn pattern, as its SimplePattern
 * string, is compared with "user_pattern" and either match or noMatch runs. onCreate picks the
 * layout, ad and listener once, while onResume calls initialize to refresh title, background,
 * blur, stealth mode and padding from SharedPreference.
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
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obriro.smartlock.blurlockview.BlurView;
import com.obriro.smartlock.customtoast.TastyToast;
import com.obriro.smartlock.partternlock.MaterialLockView;

import java.util.List;
import java.util.Random;

import static com.obriro.smartlock.ApplicationClass.mAppStartLock;
import static com.obriro.smartlock.ApplicationClass.mChangePassword;
import static com.obriro.smartlock.ApplicationClass.mLockviewSettingType;
import static com.obriro.smartlock.ApplicationClass.mPassOk;
import static com.obriro.smartlock.ApplicationClass.mPreviousLockName;
import static com.obriro.smartlock.ApplicationClass.mPreviousLockTime;
import static com.obriro.smartlock.ApplicationClass.mTopAppPackage;
import static com.obriro.smartlock.ApplicationClass.mTopAppPackageName;
import static com.obriro.smartlock.Constants.OVERLAY_DEFAULT_COLOR;

/**
 * pattern lock view.
 */
public class PatternActivity extends Activity {
    public MaterialLockView mMaterialLockView;
    private BlurView mBlurView;
    private TextView mTextviewTitle;
    private ImageView mImageviewLockviewSetting, mImageviewBackground;
    private AdView mAdView;
    /**
     * Read once in onCreate and not refreshed while this instance lives. A completed setup
     * finishes the activity instead of updating it.
     */
    private boolean mFirstPattern = false;
    /**
     * Holds the first draw during setup; null means no first draw is pending.
     */
    private String mPatternTemp = null;

    /**
     * first guide toast
     */
    private View mFirstGuideToastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirstPattern = SharedPreference.getInstance().getValue("first_pattern", true);

        // The pro layout is used for premium users and in setup mode; every other case gets the
        // standard layout.
        if (SharedPreference.getInstance().getValue("preminum_version", false) ||
                mFirstPattern ||
                SharedPreference.getInstance().getValue("user_pattern", "").equals("")) {
            setContentView(R.layout.activity_pattern_pro);
        } else {
            setContentView(R.layout.activity_pattern);
        }

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = findViewById(R.id.ad_pattern_activity);
        showAdMob();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The guide toast view is inflated once here, unlike the password screen, which inflates
        // it on each resume.
        mFirstGuideToastView = inflater.inflate(R.layout.toast_first_guide_lock, (ViewGroup) findViewById(R.id.layout_first_guide_lock));

        mTextviewTitle = findViewById(R.id.textview_pattern_title);
        mImageviewBackground = findViewById(R.id.imageview_pattern_background);

        mImageviewLockviewSetting = findViewById(R.id.button_lockview_setting_pattern);

        TextView textView = findViewById(R.id.textview_change_lock_tpye_pattern);
        // The change-lock-type link is underlined across its whole length. It is hidden in setup
        // mode, where leaving for the password screen is not offered.
        SpannableString content = new SpannableString(getString(R.string.change_lock_type));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);

        if (mFirstPattern || SharedPreference.getInstance().getValue("user_pattern", "").equals("")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        mMaterialLockView = findViewById(R.id.pattern);
        mMaterialLockView.setOnPatternListener(new MaterialLockView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<MaterialLockView.Cell> pattern, String SimplePattern) {
                if (mFirstPattern || SharedPreference.getInstance().getValue("user_pattern", "").equals("")) {
                    // First draw in setup: the pattern is shown as correct, cleared after 500 ms,
                    // and kept in mPatternTemp while the user is asked to draw it again.
                    if (mPatternTemp == null) {
                        mMaterialLockView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
                        // A Handler built without a Looper binds to the calling thread's looper,
                        // here the main thread, so clearPattern runs on the UI thread.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                mMaterialLockView.clearPattern();
                            }
                        }.sendEmptyMessageDelayed(0, 500);

                        TastyToast.makeText(ApplicationClass.getContext(), ApplicationClass.getContext().getString(R.string.input_again), TastyToast.LENGTH_SHORT, TastyToast.INFO);
                        mPatternTemp = SimplePattern;
                    } else if (!mPatternTemp.equals(SimplePattern)) {
                        mPatternTemp = null;
                        noMatch();

                    } else if (mPatternTemp.equals(SimplePattern)) {
                        // A matching second draw is stored as "user_pattern" and setup is marked
                        // done before the activity closes.
                        TastyToast.makeText(ApplicationClass.getContext(), ApplicationClass.getContext().getString(R.string.pattern_complete), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);
                        SharedPreference.getInstance().putValue("user_pattern", mPatternTemp);
                        SharedPreference.getInstance().putValue("first_pattern", false);
                        //finish set pattern
                        finish();

                    }
                } else {
                    // In verify mode a match stores this app's unlock timestamp before match()
                    // decides where to go next.
                    if (SharedPreference.getInstance().getValue("user_pattern", "").equals(SimplePattern)) {
                        SharedPreference.getInstance().putValue(mTopAppPackage + "_unlock_time", System.currentTimeMillis());
                        match();
                    } else {
                        noMatch();
                    }
                }

                // The listener's own onPatternDetected still runs after the app logic, for
                // whatever default handling MaterialLockView provides.
                super.onPatternDetected(pattern, SimplePattern);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // As on the password screen, set-password mode ends when this screen leaves the
        // foreground, and the ad view is detached and destroyed.
        mChangePassword = false;
        ViewParent parent = mAdView.getParent();
        if (parent != null) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mAdView);
            }
        }
        mAdView.destroy();
    }

    /**
     * onclick view
     */
    public void onButtonClick(View v) {
        // Dispatches on view id. Any id other than the two handled here is ignored.
        switch (v.getId()) {
            case R.id.button_lockview_setting_pattern:
                // Recording LOCK_TYPE_PATTERN tells the settings screen to style the pattern lock.
                // This screen stays open underneath.
                mLockviewSettingType = Constants.LOCK_TYPE_PATTERN;
                startActivity(new Intent(ApplicationClass.getContext(), LockviewSettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;

            case R.id.textview_change_lock_tpye_pattern:
                // Switching to the numeric lock finishes this screen so the two locks do not
                // stack.
                startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * pattern match.
     */
    private void match() {
        // The drawn pattern is shown as correct first; the branches below then mirror
        // PasswordActivity.correct: start-up lock opens MainActivity, the stop-protect action
        // turns protection off, and anything else releases the locked app.
        mMaterialLockView.setDisplayMode(MaterialLockView.DisplayMode.Correct);

        //when user start app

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
            // mPassOk, the per-app lock flag reset, and the recorded unlock time and package give
            // other components the same state a correct password leaves.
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

    /**
     * pattern no match.
     */
    private void noMatch() {
        // Shared by a failed verify and a mismatched second draw in setup. It shows the pattern in
        // the wrong state, toasts, and clears the grid after 500 ms.
        mMaterialLockView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.try_again), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mMaterialLockView.clearPattern();
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * show AdMob
     */
    private void showAdMob() {
        if (mAdView == null) {
            // Falls back to the fingerprint screen's ad id if the pattern layout lacks its own.
            mAdView = findViewById(R.id.ad_fingerprint_activity);
        }
        // Ads are hidden in setup mode, for premium users and while changing the password;
        // otherwise a banner is requested.
        if (mFirstPattern || SharedPreference.getInstance().getValue("preminum_version", false) || mChangePassword) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * pattern initialize
     */
    private void initialize() {
        // Setup mode shows the set-pattern title and hides the setting icon. Verify mode shows the
        // locked app's name instead.
        if (mFirstPattern || SharedPreference.getInstance().getValue("user_pattern", "").equals("")) {
            mTextviewTitle.setText(getString(R.string.set_pattern_title));
            mImageviewLockviewSetting.setVisibility(View.GONE);
        } else {
            mTextviewTitle.setText(mTopAppPackageName);
            //show lockview setting button when lock app
            if (mTopAppPackageName.equals(getString(R.string.app_name))) {
                mImageviewLockviewSetting.setVisibility(View.GONE);
            } else {
                mImageviewLockviewSetting.setVisibility(View.VISIBLE);

                //set first user guide
                if (SharedPreference.getInstance().getValue("lock_first_guide", true)) {
                    firstUserGuideToast();
                    SharedPreference.getInstance().putValue("lock_first_guide", false);
                }
            }
        }
        mTextviewTitle.invalidate();


        //set background image
        if (SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2").equals("img_user_gallery")) {
            try {
                //set image take from gallery
                String imgpath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/com.obriro.smartlock/" + "selected_img";
                Bitmap bm = BitmapFactory.decodeFile(imgpath);
                mImageviewBackground.setImageBitmap(bm);
            } catch (Exception e) {
                //set default image
                int resId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"),
                        "drawable", ApplicationClass.getContext().getPackageName());
                mImageviewBackground.setImageResource(resId);

            }
        } else if (SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2").equals("img_user_random")) {
            //set random image
            int resId;
            Random rand = new Random();
            // 1 to 69 as on the password screen: 68 gives bg_basic_1, 69 gives bg_basic_2, and 1
            // to 67 give bg_premium_N.
            int randomNumer = rand.nextInt(69) + 1;
            if (randomNumer == 68) {
                resId = getResources().getIdentifier("bg_basic_1", "drawable", ApplicationClass.getContext().getPackageName());
            } else if (randomNumer == 69) {
                resId = getResources().getIdentifier("bg_basic_2", "drawable", ApplicationClass.getContext().getPackageName());
            } else {
                resId = getResources().getIdentifier("bg_premium_" + String.valueOf(randomNumer), "drawable", ApplicationClass.getContext().getPackageName());
            }
            mImageviewBackground.setImageResource(resId);

        } else {
            //set pattern screen image
            int resId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"),
                    "drawable", ApplicationClass.getContext().getPackageName());
            mImageviewBackground.setImageResource(resId);
        }


        //set blur settings
        mBlurView = findViewById(R.id.blurview_pattern_background);

        // The blur view samples the background image, so the image is set above before the blur
        // parameters are applied.
        mBlurView.setBlurredView(mImageviewBackground);
        mBlurView.setBlurRadius(SharedPreference.getInstance().getValue("setting_blur_radius", 10));
        mBlurView.setDownsampleFactor(SharedPreference.getInstance().getValue("setting_downsample", 5));

        // The overlay type NONE gives a fully transparent overlay. Any other type uses the stored
        // overlay color, defaulting to OVERLAY_DEFAULT_COLOR.
        if (SharedPreference.getInstance().getValue("setting_overlay_color_type", OVERLAY_DEFAULT_COLOR) == Constants.SETTING_OVERLAY_COLOR_NONE) {
            mBlurView.setOverlayColor(Color.argb(0, 0, 0, 0));
        } else {
            mBlurView.setOverlayColor(SharedPreference.getInstance().getValue("setting_overlay_color", OVERLAY_DEFAULT_COLOR));
        }
        mBlurView.invalidate();


        //pattern view
        if (SharedPreference.getInstance().getValue("setting_view_pattern_path", true)) {
            mMaterialLockView.setInStealthMode(false);
        } else {
            mMaterialLockView.setInStealthMode(true);
        }

        //pattern position
        int pattern_left = 100;
        // Default padding is 100 px left and right and 150 px bottom. The stored defaults 100 and
        // 10 reproduce it, since 10 × 15 = 150.
        int pattern_right = 100;
        int pattern_bottom = 150;

        // A stored padding other than 100 replaces both side paddings with that value.
        if (SharedPreference.getInstance().getValue("pattern_padding", 100) != 100) {
            pattern_left = SharedPreference.getInstance().getValue("pattern_padding", 100);
            pattern_right = SharedPreference.getInstance().getValue("pattern_padding", 100);
        }
        if (SharedPreference.getInstance().getValue("pattern_margin", 10) != 10) {
            // The stored margin is scaled by 15 into bottom padding, for example 12 gives 180 px.
            pattern_bottom = SharedPreference.getInstance().getValue("pattern_margin", 10) * 15;
        }

        // One-hand modes override all three values. "right" pushes the grid to the right with 400
        // px left and 50 px right and bottom; "left" mirrors the side values.
        if (SharedPreference.getInstance().getValue("pattern_one_hand", "no").equals("right")) {
            pattern_left = 400;
            pattern_right = 50;
            pattern_bottom = 50;
        }
        if (SharedPreference.getInstance().getValue("pattern_one_hand", "no").equals("left")) {
            pattern_left = 50;
            pattern_right = 400;
            pattern_bottom = 50;
        }

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_pattern);
        // Padding is in pixels and applied to the container around the pattern; top padding is
        // always zero.
        linearLayout.setPadding(pattern_left, 0, pattern_right, pattern_bottom);
        linearLayout.invalidate();
        mMaterialLockView.invalidate();
    }

    /**
     * first user guide toast.
     */
    private void firstUserGuideToast() {
        // The guide toast uses the layout inflated in onCreate, pinned to the top for the long
        // duration.
        if (mFirstGuideToastView != null) {
            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(mFirstGuideToastView);
            toast.show();
        }
    }

    /**
     * Back is swallowed, so this lock can only be left by drawing the pattern or using one of its
     * buttons.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
