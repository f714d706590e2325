/*
 * Lets the user choose a background (a built-in drawable, a random image or a gallery photo) and
 * tune its blur radius, downsample factor and overlay color, with a BlurView over an ImageView as
 * the preview. Each choice is written to SharedPreference as soon as it is made. The key
 * background_image_type holds either a drawable name or one of the markers img_user_random and
 * img_user_gallery. onCreate loads the preview image once, onResume restores the controls from
 * stored values, and the seek bar, checked-change and click callbacks update both the preview and
 * the preferences. Options beyond the two basic images are gated on preminum_version, and
 * showProVersionDialog offers a purchase or a trial.
 */
package com.obriro.smartlock;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obriro.smartlock.blurlockview.BlurView;
import com.obriro.smartlock.customtoast.TastyToast;

public class BackgroundSettingActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private BlurView mBlurView;
    private ImageView mImageviewBackground;

    private SeekBar mSeekbarRadius;
    private SeekBar mSeekbarDownsamples;
    private TextView mTextviewRadius;
    private TextView mTextviewDownsample;
    private RadioButton mRadioOverlayNone;
    private RadioButton mRadioOverlayCustom;
    private RadioButton mRadioImgRandom;
    private RadioButton mRadioImgGallery;
    private TextView mTextviewRandomDesc;

    /**
     * Request code passed to the gallery picker so that onActivityResult can recognise its result.
     */
    final int REQ_CODE_SELECT_IMAGE = 100;

    private boolean mFirstCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_setting);
        // Plays the slide-in animations for this activity's entrance; the same pair is used when
        // the gallery picker is launched.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        setupActionBar();

        mSeekbarRadius = (SeekBar)findViewById(R.id.seekbar_radius);
        mSeekbarRadius.setOnSeekBarChangeListener(this);
        mSeekbarDownsamples = (SeekBar)findViewById(R.id.seekbar_downsample);
        mSeekbarDownsamples.setOnSeekBarChangeListener(this);
        mTextviewRadius = (TextView)findViewById(R.id.textview_radius);
        mTextviewDownsample = (TextView)findViewById(R.id.textview_downsample);
        mRadioOverlayNone = (RadioButton)findViewById(R.id.radio_overlay_none);
        mRadioOverlayNone.setOnCheckedChangeListener(this);
        mRadioOverlayCustom = (RadioButton)findViewById(R.id.radio_overlay_gray);
        mRadioOverlayCustom.setOnCheckedChangeListener(this);
        mRadioImgRandom = (RadioButton)findViewById(R.id.radio_img_random);
        mRadioImgRandom.setOnCheckedChangeListener(this);
        mRadioImgRandom.setOnClickListener(this);
        mRadioImgGallery = (RadioButton)findViewById(R.id.radio_img_gallery);
        mRadioImgGallery.setOnCheckedChangeListener(this);
        mRadioImgGallery.setOnClickListener(this);
        mTextviewRandomDesc = (TextView)findViewById(R.id.textview_random_desc);

        mImageviewBackground = (ImageView)findViewById(R.id.imageview_background);
        // A gallery choice is previewed from the copy kept at a fixed path under external storage;
        // any other value is a drawable name looked up in this package.
        if(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2").equals("img_user_gallery")) {
            try {
                String imgpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.obriro.smartlock/selected_img";

                Bitmap bm = BitmapFactory.decodeFile(imgpath);

                mImageviewBackground.setImageBitmap(bm);
            } catch (Exception e) {
                // If reading the file throws, the stored value is resolved as a drawable name, the
                // same way the else branch does it.
                int resourceId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"), "drawable", ApplicationClass.getContext().getPackageName());
                mImageviewBackground.setImageResource(resourceId);
            }
        } else {
            // The name is resolved at run time; for example, the default bg_basic_2 maps to the
            // drawable resource of the same name.
            int resourceId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"), "drawable", ApplicationClass.getContext().getPackageName());
            mImageviewBackground.setImageResource(resourceId);
        }

        mBlurView = (BlurView)findViewById(R.id.blurview_background);
        // The ImageView is handed to the BlurView once, here; later setting changes go to the
        // BlurView and are followed by invalidate so that it redraws.
        mBlurView.setBlurredView(mImageviewBackground);

    }

    @Override
    protected void onResume() {
        // Runs on every return to this activity, including after the gallery picker closes, so the
        // controls are re-read from the stored values each time.
        super.onResume();
        mBlurView.setBlurRadius(SharedPreference.getInstance().getValue("setting_blur_radius", 10));
        mBlurView.setDownsampleFactor(SharedPreference.getInstance().getValue("setting_downsample", 5));
        mTextviewRadius.setText(String.valueOf(SharedPreference.getInstance().getValue("setting_blur_radius", 10)));
        mTextviewDownsample.setText(String.valueOf(SharedPreference.getInstance().getValue("setting_downsample", 5)));

        // Seek bars are 0-based while stored values start at 1, so progress is the value minus
        // one: a radius of 10 becomes progress 9. These programmatic calls reach onProgressChanged
        // with fromUser false, which skips writing the value back.
        mSeekbarRadius.setProgress(SharedPreference.getInstance().getValue("setting_blur_radius", 10)-1);
        mSeekbarDownsamples.setProgress(SharedPreference.getInstance().getValue("setting_downsample", 5)-1);

        // Overlay type NONE gives a fully transparent overlay; any other type uses the stored
        // color. Checking the custom radio fires onCheckedChanged when its state changes, and that
        // handler stores OVERLAY_DEFAULT_COLOR as the color again.
        if(SharedPreference.getInstance().getValue("setting_overlay_color_type", Constants.OVERLAY_DEFAULT_COLOR) == Constants.SETTING_OVERLAY_COLOR_NONE) {
            mBlurView.setOverlayColor(Color.argb(0, 0, 0, 0));
            mRadioOverlayNone.setChecked(true);
        } else {
            mBlurView.setOverlayColor(SharedPreference.getInstance().getValue("setting_overlay_color", Constants.OVERLAY_DEFAULT_COLOR));
            mRadioOverlayCustom.setChecked(true);
        }

        // Random mode has no single image to preview, so the blur and image views are hidden and a
        // description is shown in their place.
        if(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2").equals("img_user_random")) {
            mRadioImgRandom.setChecked(true);
            mTextviewRandomDesc.setVisibility(View.VISIBLE);
            mBlurView.setVisibility(View.GONE);
            mImageviewBackground.setVisibility(View.GONE);
        } else if(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2").equals("img_user_gallery")) {
            mFirstCheck = true;
            mRadioImgGallery.setChecked(true);

            mTextviewRandomDesc.setVisibility(View.GONE);
            mBlurView.setVisibility(View.VISIBLE);
            mImageviewBackground.setVisibility(View.VISIBLE);
            mBlurView.invalidate();
        } else {
            // A built-in drawable is selected, so neither image-source radio may stay checked.
            mRadioImgRandom.setChecked(false);
            mRadioImgGallery.setChecked(false);
            mTextviewRandomDesc.setVisibility(View.GONE);
            mBlurView.setVisibility(View.VISIBLE);
            mImageviewBackground.setVisibility(View.VISIBLE);
            mBlurView.invalidate();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up button enabled in setupActionBar, simply closes this
        // screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is shifted up by one before it is used and stored, so progress 0 applies and
        // saves 1. Only user drags are handled; changes made by onResume are ignored.
        switch (seekBar.getId()) {
            case R.id.seekbar_radius:
                if(fromUser) {
                    mBlurView.setBlurRadius(progress+1);
                    mBlurView.invalidate();
                    mTextviewRadius.setText(String.valueOf(progress+1));
                    SharedPreference.getInstance().putValue("setting_blur_radius", (progress+1));
                }
                break;

            case R.id.seekbar_downsample:
                if(fromUser) {
                    mBlurView.setDownsampleFactor(progress+1);
                    mBlurView.invalidate();
                    mTextviewDownsample.setText(String.valueOf(progress+1));
                    SharedPreference.getInstance().putValue("setting_downsample", (progress+1));
                }
                break;

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Whenever one image-source radio becomes checked, the other is unchecked, which keeps the
        // two mutually exclusive.
        switch (compoundButton.getId()) {
            case R.id.radio_img_random:
                if(b) {
                    mRadioImgGallery.setChecked(false);
                }
                break;

            case R.id.radio_img_gallery:
                if(b) {
                    mRadioImgRandom.setChecked(false);
                }
                break;

            // Only the type is changed to NONE and the stored color is left as it was, although
            // choosing the custom radio later resets it.
            case R.id.radio_overlay_none:
                if(b) {
                    mBlurView.setOverlayColor(Color.argb(0, 0, 0, 0));
                    mBlurView.invalidate();
                    SharedPreference.getInstance().putValue("setting_overlay_color_type", Constants.SETTING_OVERLAY_COLOR_NONE);
                }
                break;

            case R.id.radio_overlay_gray:
                if(b) {
                    // The color is reset to OVERLAY_DEFAULT_COLOR before the type is marked
                    // CUSTOM, so any other color stored earlier is replaced.
                    SharedPreference.getInstance().putValue("setting_overlay_color", Constants.OVERLAY_DEFAULT_COLOR);
                    SharedPreference.getInstance().putValue("setting_overlay_color_type", Constants.SETTING_OVERLAY_COLOR_CUSTOM);
                    mBlurView.setOverlayColor(Constants.OVERLAY_DEFAULT_COLOR);
                    mBlurView.invalidate();
                }

                break;
        }
    }

    /**
     * Handles taps on built-in background thumbnails. Without preminum_version only bg_basic_1 and
     * bg_basic_2 are allowed, and any other view opens the purchase dialog; otherwise the tapped
     * view's id name becomes the stored background.
     */
    public void onImageClick(View v) {
        if(!SharedPreference.getInstance().getValue("preminum_version", false) && (v.getId() != R.id.bg_basic_1 && v.getId() != R.id.bg_basic_2)) {
            showProVersionDialog();
        } else {
            // getResourceName returns a form like package:id/bg_basic_3, and the part after the
            // slash, bg_basic_3, is stored, so each thumbnail id must match a drawable name for
            // the lookup below.
            SharedPreference.getInstance().putValue("background_image_type", getResources().getResourceName(v.getId()).split("/")[1]);
            int resourceId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"), "drawable", ApplicationClass.getContext().getPackageName());
            mImageviewBackground.setImageResource(resourceId);

            // Picking a thumbnail leaves random and gallery modes, so both radios are cleared and
            // the preview is shown again.
            mRadioImgRandom.setChecked(false);
            mRadioImgGallery.setChecked(false);
            mTextviewRandomDesc.setVisibility(View.GONE);
            mBlurView.setVisibility(View.VISIBLE);
            mImageviewBackground.setVisibility(View.VISIBLE);
            mBlurView.invalidate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick for the gallery request is handled; a cancelled pick leaves the
        // stored type unchanged.
        if(requestCode == REQ_CODE_SELECT_IMAGE) {
            if(resultCode == RESULT_OK) {
                SharedPreference.getInstance().putValue("background_image_type", "img_user_gallery");
                // SaveImage receives both the content URI and the file path resolved by getPath;
                // the preview then reads the same fixed path that onCreate uses.
                new SaveImage(data.getData(), getPath(data.getData()));

                try {
                    String imgpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.obriro.smartlock/selected_img";

                    Bitmap bm = BitmapFactory.decodeFile(imgpath);

                    mImageviewBackground.setImageBitmap(bm);
                } catch (Exception e) {
                    int resourceId = getResources().getIdentifier(SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"), "drawable", ApplicationClass.getContext().getPackageName());
                    mImageviewBackground.setImageResource(resourceId);
                }
                mBlurView.invalidate();
            }
        }
    }

    /**
     * Resolves a content URI to a file path by querying the MediaStore DATA column and reading it
     * from the first row; managedQuery ties the cursor to this activity's lifecycle.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        startManagingCursor(cursor);

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    /**
     * Runs for clicks on the two image-source radios. By the time this runs, the click has already
     * checked the radio and fired onCheckedChanged, so for users without preminum_version both
     * radios are unchecked again.
     */
    @Override
    public void onClick(View view) {
        if(!SharedPreference.getInstance().getValue("preminum_version", false)) {
            showProVersionDialog();
            mRadioImgGallery.setChecked(false);
            mRadioImgRandom.setChecked(false);
        } else {
            switch (view.getId()) {
                case R.id.radio_img_random:
                    // Random mode is stored at once, whereas the gallery choice below is stored
                    // only in onActivityResult after a successful pick.
                    SharedPreference.getInstance().putValue("background_image_type", "img_user_random");

                    mTextviewRandomDesc.setVisibility(View.VISIBLE);
                    mBlurView.setVisibility(View.GONE);
                    mImageviewBackground.setVisibility(View.GONE);
                    break;

                case R.id.radio_img_gallery:
                    // ACTION_PICK on the external images collection opens a picker whose result
                    // returns to onActivityResult with REQ_CODE_SELECT_IMAGE.
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType(MediaStore.Images.Media.CONTENT_TYPE);
                    i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, REQ_CODE_SELECT_IMAGE);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

                    mTextviewRandomDesc.setVisibility(View.GONE);
                    mBlurView.setVisibility(View.VISIBLE);
                    mImageviewBackground.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Builds a non-cancelable dialog from a custom layout, so the user must press one of its three
     * buttons: buy opens the pro app's store page, try starts a trial, and no does nothing.
     */
    private void showProVersionDialog() {
        View promptView = LayoutInflater.from(ApplicationClass.getContext()).inflate(R.layout.custom_dialog4, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setView(promptView);

        TextView dialogTextview = (TextView)promptView.findViewById(R.id.textview_custom_dialog);
        dialogTextview.setText(Html.fromHtml(getString(R.string.buy_pro_version)));

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes_buy),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.obriro.smartlockpro")));
                    }
                })
                .setNeutralButton(getString(R.string.try_pro),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        // The trial sets preminum_version, records its start time and saves the
                        // current background as previous_bg_img, so that CheckTemporaryProVersion
                        // can restore it once the trial hour has passed.
                        SharedPreference.getInstance().putValue("preminum_version", true);
                        SharedPreference.getInstance().putValue("setting_try_pro_version", System.currentTimeMillis());
                        SharedPreference.getInstance().putValue("previous_bg_img", SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"));
                        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.setting_try_pro_toast), 0, 1);
                    }
                })
                .setNegativeButton(getString(R.string.no_buy),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();

        // Dialog buttons exist only after the dialog is shown, so their text size is set in the
        // show listener rather than before show().
        alert.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override

            public void onShow(DialogInterface arg0) {
                Button btnPositive = alert.getButton( DialogInterface.BUTTON_POSITIVE );
                btnPositive.setTextSize(14f);

                Button btnNegative = alert.getButton( DialogInterface.BUTTON_NEGATIVE );
                btnNegative.setTextSize(14f);

                Button btnNeutral = alert.getButton( DialogInterface.BUTTON_NEUTRAL );
                btnNeutral.setTextSize(14f);
            }
        });

        alert.show();
    }
}
