/*
 * Shows a swipeable picture guide over a blurred background and finishes its activity when the
 * button is pressed. onCreateView finds the views and calls initialize, which picks the background
 * from preferences, sets up the blur over it and starts a one-second timer. onViewCreated then
 * picks one of two picture adapters by ApplicationClass.mAppGuide, wraps it in a 10-by-7
 * transformation wrapper and binds the indicator to the pager. The adapters and the timer task
 * share the static mSkipButton: the adapters label it FINISH on the last page, and the timer
 * blinks its colour while that label shows. onPause clears mAppGuide and cancels the timer.
 */
package com.obriro.smartlock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.obriro.smartlock.blurlockview.BlurView;
import com.obriro.smartlock.userguide.SquareViewPagerIndicator;
import com.obriro.smartlock.userguide.TransformationAdapterWrapper;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class UserGuideFragment extends Fragment implements View.OnClickListener {

    private SquareViewPagerIndicator indicator;
    private ViewPager viewPager;
    private ImageView mImageviewBackground;
    private BlurView mBlurView;
    /**
     * Created in initialize and cancelled in onPause; a cancelled Timer can't schedule again, so
     * the blinking stops until the view is built anew.
     */
    private Timer mUiTimer;
    /**
     * Counts timer ticks on the UI thread; its parity picks the FINISH colour, and initialize
     * resets it to 0.
     */
    private int mUiTick = 0;

    /**
     * Static so the static nested adapters can relabel it; it holds the button of the view
     * inflated last.
     */
    private static Button mSkipButton;

    public static UserGuideFragment instance() { return new UserGuideFragment(); }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_user_guide, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        indicator = (SquareViewPagerIndicator) view.findViewById(R.id.indicator);
        // Stored before initialize runs and before any adapter exists, since both the timer task
        // and setPrimaryItem read it.
        mSkipButton = (Button) view.findViewById(R.id.button_skip);
        mSkipButton.setOnClickListener(this);
        mBlurView = (BlurView) view.findViewById(R.id.blurview_userguide_background);
        mImageviewBackground = (ImageView) view.findViewById(R.id.imageview_userguide_background);

        // Must run after the lookups above, because it writes into mImageviewBackground and
        // mBlurView.
        initialize();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A true mAppGuide picks the six-page app-info set, otherwise the four-page user guide
        // shows; onPause resets the flag, so a later visit shows the user guide unless something
        // sets it again.
        if(ApplicationClass.mAppGuide) {
            AppGuideAdapter adapter = new AppGuideAdapter(getContext());
            // The same wrapper instance serves as adapter and as page transformer below; both
            // branches build it with identical settings and differ only in the wrapped adapter.
            TransformationAdapterWrapper wrapper = TransformationAdapterWrapper.wrap(getContext(), adapter)
                    .rows(10)
                    .columns(7)
                    .marginTop(0)
                    .bitmapScale(1.0f)
                    .build();

            viewPager.setAdapter(wrapper);
            viewPager.setPageTransformer(false, wrapper);
            indicator.initializeWith(viewPager);
        }
        else {
            UserGuideAdapter adapter = new UserGuideAdapter(getContext());
            TransformationAdapterWrapper wrapper = TransformationAdapterWrapper.wrap(getContext(), adapter)
                    .rows(10)
                    .columns(7)
                    .marginTop(0)
                    .bitmapScale(1.0f)
                    .build();

            viewPager.setAdapter(wrapper);
            viewPager.setPageTransformer(false, wrapper);
            indicator.initializeWith(viewPager);
        }
    }

    @Override
    public void onDestroyView() {
        // reset runs before super.onDestroyView, while the pager and indicator views still exist.
        indicator.reset();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.app_name);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared on every pause, so the app-info guide shows only for the visit that set the
        // flag.
        ApplicationClass.mAppGuide = false;

        // mUiTimer is null only if initialize never ran.
        if (mUiTimer != null) {
            mUiTimer.cancel();
        }
    }

    private void initialize() {
        // background_image_type, default bg_basic_1, holds either a drawable name or one of two
        // special values; it is read again in each branch.
        if(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_1").equals("img_user_gallery")) {
            try {
                String imgpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.obriro.smartlock/selected_img";
                Bitmap bm = BitmapFactory.decodeFile(imgpath);
                mImageviewBackground.setImageBitmap(bm);
            }
            catch(Exception e) {
                int resourceId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_1"), "drawable",
                        ApplicationClass.getContext().getPackageName());
                mImageviewBackground.setImageResource(resourceId);
            }
        }
        else if(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_1").equals("img_user_random")) {
            Random rand = new Random();

            int resourceId;
            // nextInt(69) gives 0 to 68, so randomNumer is 1 to 69: 68 and 69 map to the two basic
            // backgrounds and 1 to 67 to bg_premium_N; a draw of 41 gives 42 and bg_premium_42.
            int randomNumer = rand.nextInt(69) + 1;

            if (randomNumer == 68) {
                resourceId = getResources().getIdentifier("bg_basic_1", "drawable",
                        ApplicationClass.getContext().getPackageName());
            }
            else if (randomNumer == 69) {
                resourceId = getResources().getIdentifier("bg_basic_2", "drawable",
                        ApplicationClass.getContext().getPackageName());
            }
            else {
                resourceId = getResources().getIdentifier("bg_premium_" + String.valueOf(randomNumer), "drawable",
                        ApplicationClass.getContext().getPackageName());
            }

            mImageviewBackground.setImageResource(resourceId);
        }
        else {
            // getIdentifier returns 0 when no drawable has that name in this package.
            int resourceId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_1"), "drawable",
                    ApplicationClass.getContext().getPackageName());
            mImageviewBackground.setImageResource(resourceId);
        }

        // The blur draws from mImageviewBackground, so it is linked only after that view has its
        // image.
        mBlurView.setBlurredView(mImageviewBackground);
        // Blur radius defaults to 10 and the downsample factor to 5 when the settings hold no
        // value.
        mBlurView.setBlurRadius(SharedPreference.getInstance().getValue("setting_blur_radius", 10));
        mBlurView.setDownsampleFactor(SharedPreference.getInstance().getValue("setting_downsample", 5));
        // The NONE type gives a fully transparent overlay; any other type uses the stored colour,
        // defaulting to OVERLAY_DEFAULT_COLOR.
        if(SharedPreference.getInstance().getValue("setting_overlay_color_type", Constants.OVERLAY_DEFAULT_COLOR) == Constants.SETTING_OVERLAY_COLOR_NONE) {
            mBlurView.setOverlayColor(Color.argb(0, 0, 0, 0));
        }
        else {
            mBlurView.setOverlayColor(SharedPreference.getInstance().getValue("setting_overlay_color", Constants.OVERLAY_DEFAULT_COLOR));
        }
        // Forces a redraw so the new blur settings take effect.
        mBlurView.invalidate();

        mUiTick = 0;

        // A daemon timer, so its thread doesn't keep the process alive; the first tick comes after
        // 1000 ms and then one every 1000 ms.
        mUiTimer = new Timer("uiTimer", true);
        mUiTimer.schedule(new UiUpdateTimerTask(), 1000, 1000);
    }

    @Override
    public void onClick(View view) {
        // first_user_guide defaults to true, so on the first run MainActivity opens; this test has
        // to come before the write below that sets it false.
        if(SharedPreference.getInstance().getValue("first_user_guide", true)) {
            startActivity(new Intent(ApplicationClass.getContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        SharedPreference.getInstance().putValue("setupwizard_complete", true);
        SharedPreference.getInstance().putValue("first_user_guide", false);

        // Both SKIP and FINISH end here, after setup is marked complete, by closing the host
        // activity.
        getActivity().finish();
    }

    /**
     * Four-page guide adapter; being static, it reaches the button only through the static
     * mSkipButton.
     */
    private static class UserGuideAdapter extends PagerAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        /**
         * The array length is the page count, so adding a picture here also moves the FINISH page.
         */
        private final int[] drawables = {
                R.drawable.user_guide_1,
                R.drawable.user_guide_2,
                R.drawable.user_guide_3,
                R.drawable.user_guide_4
        };

        public UserGuideAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override public int getCount() {
            return drawables.length;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Each page's view is also its key object, which the identity test in isViewFromObject
         * relies on; the image is sized to the screen size stored in UserGuideActivity.
         */
        @Override public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.pager_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview_guide);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, drawables[position]));
            imageView.getLayoutParams().height = UserGuideActivity.mScreenHeight;
            imageView.getLayoutParams().width = UserGuideActivity.mScreenWidth;
            container.addView(view);

            return view;
        }

        /**
         * With four pages, position 3 shows FINISH and 0 to 2 show SKIP; the timer task keys its
         * blinking off this exact text.
         */
        @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The label follows the page shown; the pager builds neighbours ahead.
            if(position == (drawables.length-1)) {
                mSkipButton.setText("FINISH");
            }
            else {
                mSkipButton.setText("SKIP");
            }
        }

        /**
         * Removes the view that instantiateItem added and returned as the key.
         */
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Same pattern as UserGuideAdapter but over six app-info pictures, so FINISH shows at position
     * 5.
     */
    private static class AppGuideAdapter extends PagerAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final int[] drawables = {
                R.drawable.app_info_1,
                R.drawable.app_info_2,
                R.drawable.app_info_3,
                R.drawable.app_info_4,
                R.drawable.app_info_5,
                R.drawable.app_info_6
        };

        public AppGuideAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override public int getCount() {
            return drawables.length;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.pager_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview_guide);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, drawables[position]));
            imageView.getLayoutParams().height = UserGuideActivity.mScreenHeight;
            imageView.getLayoutParams().width = UserGuideActivity.mScreenWidth;
            container.addView(view);

            return view;
        }

        @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (position == (drawables.length - 1)) {
                mSkipButton.setText("FINISH");
            }
            else {
                mSkipButton.setText("SKIP");
            }
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Runs on the Timer's background thread, so it only posts work to the UI thread; it is an
     * inner class so it can read the fragment's state.
     */
    private class UiUpdateTimerTask extends TimerTask {
        public void run() {
            // Skips the tick once the fragment has no activity, as after it detaches.
            if (getActivity() == null) {
                return;
            }

            // Views may only be changed on the UI thread, hence the post.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again because the fragment can detach between the post and the run.
                    if (isAdded()) {
                        // While the label reads FINISH the colour alternates each tick, tick 0
                        // light red, tick 1 accent, tick 2 light red, a one-second blink;
                        // otherwise the text is white.
                        if ("FINISH".equals(mSkipButton.getText())) {
                            if (mUiTick % 2 == 0) {
                                mSkipButton.setTextColor(getResources().getColor(R.color.light_red));
                            } else {
                                mSkipButton.setTextColor(getResources().getColor(R.color.accent));
                            }
                        }
                        else {
                            mSkipButton.setTextColor(getResources().getColor(R.color.white));
                        }
                    }
                    // Counts up even when the fragment isn't added.
                    mUiTick++;
                }
            });
        }
    };
}
