/*
 * A settings screen for the lock view. It loads the stored lock-screen preferences in onResume,
 * shows them on seek bars, labels and radio groups, and writes each change straight back to
 * SharedPreference as the user moves a control. onCreate binds the views, registers this activity
 * as the listener for every control, and shows only the settings block for the lock type held in
 * ApplicationClass.mLockviewSettingType. The listeners are registered before onResume sets
 * progress and checks radios, so restoring values can fire the callbacks, which then write back
 * the same values. The delay key includes the foreground app's package, so each app keeps its own
 * delay.
 */
package com.obriro.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class LockviewSettingActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{

    private ImageView mButtonClose;
    private TextView mTextviewGoBgChange;
    private TextView mTextviewAppTimingTitle;
    private TextView mTextviewAppTiming;
    private TextView mTextviewPatternMargin;
    private TextView mTextviewPatternSize;

    private SeekBar mSeekbarAppTiming;
    private SeekBar mSeekbarPatternMargin;
    private SeekBar mSeekbarPatternSize;

    private RadioButton mRadioPatternNotUse;
    private RadioButton mRadioPatternLeft;
    private RadioButton mRadioPatternRight;

    private RadioButton mRadioNumberNotUse;
    private RadioButton mRadioNumberLeft;
    private RadioButton mRadioNumberRight;

    /**
     * The number one-hand mode as read in the latest onResume. onCheckedChanged compares the newly
     * chosen mode with it to decide whether a restart is needed. It stays empty until the first
     * onResume.
     */
    private String mPreSetting = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockview_setting);

        // Sets the pair of slide animations used while this screen opens over the previous one.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        mButtonClose = (ImageView) findViewById(R.id.app_info_close);
        mButtonClose.setOnClickListener(this);
        mTextviewGoBgChange = (TextView) findViewById(R.id.textview_go_bg_change);
        mTextviewGoBgChange.setOnClickListener(this);

        mTextviewAppTimingTitle = (TextView) findViewById(R.id.textview_app_timing_name);
        mTextviewAppTiming = (TextView) findViewById(R.id.textview_app_timing);
        mTextviewPatternMargin = (TextView) findViewById(R.id.textview_pattern_margin);
        mTextviewPatternSize = (TextView) findViewById(R.id.textview_pattern_size);

        mSeekbarAppTiming = (SeekBar) findViewById(R.id.seekbar_app_timing);
        mSeekbarPatternMargin = (SeekBar) findViewById(R.id.seekbar_pattern_margin);
        mSeekbarPatternSize = (SeekBar) findViewById(R.id.seekbar_pattern_size);

        mSeekbarAppTiming.setOnSeekBarChangeListener(this);
        mSeekbarPatternMargin.setOnSeekBarChangeListener(this);
        mSeekbarPatternSize.setOnSeekBarChangeListener(this);

        mRadioPatternNotUse = (RadioButton) findViewById(R.id.radio_pattern_one_hand_not_use);
        mRadioPatternLeft = (RadioButton) findViewById(R.id.radio_pattern_one_hand_left);
        mRadioPatternRight = (RadioButton) findViewById(R.id.radio_pattern_one_hand_right);

        mRadioPatternNotUse.setOnCheckedChangeListener(this);
        mRadioPatternLeft.setOnCheckedChangeListener(this);
        mRadioPatternRight.setOnCheckedChangeListener(this);

        mRadioNumberNotUse = (RadioButton) findViewById(R.id.radio_pass_one_hand_not_use);
        mRadioNumberLeft = (RadioButton) findViewById(R.id.radio_pass_one_hand_left);
        mRadioNumberRight = (RadioButton) findViewById(R.id.radio_pass_one_hand_right);

        mRadioNumberNotUse.setOnCheckedChangeListener(this);
        mRadioNumberLeft.setOnCheckedChangeListener(this);
        mRadioNumberRight.setOnCheckedChangeListener(this);

        LinearLayout layoutPattern = (LinearLayout) findViewById(R.id.layout_pattern_setting);
        LinearLayout layoutNumber = (LinearLayout) findViewById(R.id.layout_pass_setting);

        // Only the block for the current lock type is shown and enabled. Any other type hides and
        // disables both the pattern block and the number block.
        if(ApplicationClass.mLockviewSettingType == Constants.LOCK_TYPE_PATTERN){
            layoutNumber.setVisibility(View.GONE);
            layoutNumber.setEnabled(false);

            layoutPattern.setVisibility(View.VISIBLE);
            layoutPattern.setEnabled(true);

        }else if(ApplicationClass.mLockviewSettingType == Constants.LOCK_TYPE_NUMBER){
            layoutNumber.setVisibility(View.VISIBLE);
            layoutNumber.setEnabled(true);

            layoutPattern.setVisibility(View.GONE);
            layoutPattern.setEnabled(false);

        }else{
            layoutNumber.setVisibility(View.GONE);
            layoutPattern.setVisibility(View.GONE);
            layoutNumber.setEnabled(false);
            layoutPattern.setEnabled(false);
        }

    }

    /**
     * Runs each time the screen comes to the front, so the controls always show the stored values,
     * including after returning from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mTextviewAppTimingTitle.setText(getString(R.string.lockview_setting_sub2, ApplicationClass.mTopAppPackageName));

        // The stored delay counts steps of 100 ms. The default of 2 shows "200 msec", and a
        // progress of 5 shows "500 msec". The key is "show_delay" followed by the top app package.
        mTextviewAppTiming.setText(String.valueOf(SharedPreference.getInstance().getValue("show_delay" + ApplicationClass.mTopAppPackage, 2) * 100) + " msec");
        mSeekbarAppTiming.setProgress(SharedPreference.getInstance().getValue("show_delay" + ApplicationClass.mTopAppPackage, 2));

        // The margin label is progress*10-100. The default 10 shows 0, 0 shows -100, and 15 shows
        // 50. The seek bar range comes from the layout.
        mTextviewPatternMargin.setText(String.valueOf(SharedPreference.getInstance().getValue("pattern_margin", 10) * 10 - 100));
        mSeekbarPatternMargin.setProgress(SharedPreference.getInstance().getValue("pattern_margin", 10));

        // getSizeString also writes pattern_padding, so opening the screen rewrites the padding
        // from the stored size.
        mTextviewPatternSize.setText(getSizeString(SharedPreference.getInstance().getValue("pattern_size", 2)));
        mSeekbarPatternSize.setProgress(SharedPreference.getInstance().getValue("pattern_size", 2));

        // Any stored value other than "left" or "right" selects the not-use radio.
        if(SharedPreference.getInstance().getValue("pattern_one_hand", "no").equals("left")){
            mRadioPatternLeft.setChecked(true);
        }else if(SharedPreference.getInstance().getValue("pattern_one_hand", "no").equals("right")){
            mRadioPatternRight.setChecked(true);
        }else{
            mRadioPatternNotUse.setChecked(true);
        }
        // The snapshot must be taken before the radio below is checked. That check can fire
        // onCheckedChanged, which compares against this snapshot, so restoring the saved choice
        // leaves mNeedRestart false.
        mPreSetting = SharedPreference.getInstance().getValue("pass_one_hand", "no");
        if(SharedPreference.getInstance().getValue("pass_one_hand", "no").equals("left")){
            mRadioNumberLeft.setChecked(true);
        }else if(SharedPreference.getInstance().getValue("pass_one_hand", "no").equals("right")){
            mRadioNumberRight.setChecked(true);
        }else{
            mRadioNumberNotUse.setChecked(true);
        }

    }

    /**
     * Every click vibrates first. The close icon finishes this screen, and the background text
     * opens BackgroundSettingActivity in a new task.
     */
    @Override
    public void onClick(View v) {
        ApplicationClass.noticeVibrator();
        switch(v.getId()){
            case R.id.app_info_close:{
                finish();
                break;
            }
            case R.id.textview_go_bg_change:{
                startActivity(new Intent(ApplicationClass.getContext(), BackgroundSettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
        }

    }


    /**
     * Stores on every progress change, whether it comes from the user or from code, because
     * fromUser is ignored. Dragging a bar therefore saves each intermediate value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch(seekBar.getId()){
            case R.id.seekbar_app_timing:{
                mTextviewAppTiming.setText(String.valueOf(progress*100) + " msec");
                SharedPreference.getInstance().putValue("show_delay" + ApplicationClass.mTopAppPackage, progress);
                break;
            }
            case R.id.seekbar_pattern_margin:{
                mTextviewPatternMargin.setText(String.valueOf(progress*10-100));
                SharedPreference.getInstance().putValue("pattern_margin", progress);
                break;
            }
            case R.id.seekbar_pattern_size:{
                // The size index is stored first. getSizeString then stores the matching
                // pattern_padding.
                SharedPreference.getInstance().putValue("pattern_size", progress);
                mTextviewPatternSize.setText(getSizeString(progress));
                break;
            }
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Maps a size index to its label and stores pattern_padding in the opposite direction, taking
     * off 50 per step. 0 gives 200 and "Very Small", 2 gives 100 and "Default", and 4 gives 0 and
     * "Very Big". An index outside 0 to 4 returns "Default" and leaves pattern_padding unchanged.
     */
    private String getSizeString(int criteria){
        String sizeText = "Default";
        switch(criteria){
            case 0:{
                SharedPreference.getInstance().putValue("pattern_padding", 200);
                sizeText = "Very Small";
                break;
            }
            case 1:{
                SharedPreference.getInstance().putValue("pattern_padding", 150);
                sizeText = "Small";
                break;
            }
            case 2:{
                SharedPreference.getInstance().putValue("pattern_padding", 100);
                sizeText = "Default";
                break;
            }
            case 3:{
                SharedPreference.getInstance().putValue("pattern_padding", 50);
                sizeText = "Big";
                break;
            }
            case 4:{
                SharedPreference.getInstance().putValue("pattern_padding", 0);
                sizeText = "Very Big";
                break;
            }
        }

        return sizeText;
    }

    /**
     * Radios in a group report both the unchecked and the checked button. Only the call with
     * isChecked true writes, so each selection is stored once.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()){
            case R.id.radio_pattern_one_hand_not_use:{

                if(isChecked){
                    SharedPreference.getInstance().putValue("pattern_one_hand", "no");
                }

                break;
            }
            case R.id.radio_pattern_one_hand_left:{

                if(isChecked){
                    SharedPreference.getInstance().putValue("pattern_one_hand", "left");
                }

                break;
            }
            case R.id.radio_pattern_one_hand_right:{

                if(isChecked){
                    SharedPreference.getInstance().putValue("pattern_one_hand", "right");
                }

                break;
            }
            case R.id.radio_pass_one_hand_not_use:{

                if(isChecked){
                    // The restart flag is true when the chosen mode differs from the one loaded in
                    // onResume. For example, if "left" was loaded, picking "no" sets it true and
                    // picking "left" again sets it back to false. Each selection overwrites the
                    // flag rather than adding to it.
                    ApplicationClass.mNeedRestart = !mPreSetting.equals("no");
                    SharedPreference.getInstance().putValue("pass_one_hand", "no");
                }

                break;
            }
            case R.id.radio_pass_one_hand_left:{

                if(isChecked){
                    ApplicationClass.mNeedRestart = !mPreSetting.equals("left");
                    SharedPreference.getInstance().putValue("pass_one_hand", "left");
                }

                break;
            }
            case R.id.radio_pass_one_hand_right:{

                if(isChecked){
                    ApplicationClass.mNeedRestart = !mPreSetting.equals("right");
                    SharedPreference.getInstance().putValue("pass_one_hand", "right");
                }

                break;
            }
        }
    }
}
