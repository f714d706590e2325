/*
 * Shows and edits the lock settings of one app picked from AppList, and stores them in
 * SharedPreference and PrivacySetting under keys suffixed with ApplicationClass.mSelectItem, which
 * this class reads but never sets. onCreate resolves the item and sets the toolbar title,
 * onCreateView binds the views and registers the fragment as their listener, and onResume rebuilds
 * the screen from stored values. From there setPrivacyMasterOn, onSwitchChange and setUi call one
 * another: the always, smart and record modes switch each other off, and smart shows its activity,
 * place and time sub-options. setContextFab must run before the view is shown, because mFab and
 * mContext are used without null checks.
 */
package com.obriro.smartlock;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obriro.smartlock.applist.AppList;
import com.obriro.smartlock.customtoast.TastyToast;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * One instance is the listener for every switch, image, checkbox and the seek bar, and each
 * callback tells its sender apart by view id.
 */
public class ItemDetailFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Argument key whose string value is looked up in AppList.ITEM_MAP in onCreate; the argument
     * bundle is expected to be present.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Row containers that setLayoutDesign highlights or greys out; the three public switches below
     * them also have public fields so code outside the fragment can reach them.
     */
    public LinearLayout mLayoutLockTypeAlways;
    public LinearLayout mLayoutLockTypeSmart;
    public LinearLayout mLayoutLockTypeActivity;
    public LinearLayout mLayoutLockTypePlace;
    public LinearLayout mLayoutLockTypePlaceStatus;
    public LinearLayout mLayoutLockTypeTime;
    public LinearLayout mLayoutLockTypeRecord;
    /**
     * Always, smart and record act as mutually exclusive top-level modes; activity, place and time
     * are sub-options that setSmartTypeComponent shows only while smart is on.
     */
    public Switch mSwitchTypeAlways;
    public Switch mSwitchTypeSmart;
    public Switch mSwitchTypeActivity;
    public Switch mSwitchTypePlace;
    public Switch mSwitchTypeTime;
    public Switch mSwitchTypeRecord;
    public TextView mTextviewAlways;
    public TextView mTextviewSmart;
    public TextView mTextviewTime;
    public TextView mTextViewTypePlaceStatus;
    public TextView mTextviewActivity;
    public TextView mTextviewPlace;
    public TextView mTextviewRecord;
    /**
     * App entry whose name and package are read in onCreate; it is not used after that.
     */
    private AppList.AppListItem mItem;
    /**
     * Context for the start and end time picker dialogs, supplied by setContextFab.
     */
    private Context mContext;
    /**
     * Button owned by the host activity; its icon shows ic_lock while the master setting is on and
     * ic_unlock while it is off.
     */
    private FloatingActionButton mFab;
    private SeekBar mSeekbarActivityThreshold;
    private TextView mTextviewActivityThreshold;
    private ImageView mImageviewMapHome;
    private ImageView mImageviewMapOffice;
    private CheckBox mCheckboxHome;
    private CheckBox mCheckboxOffice;
    private TextView mTextviewHomeAddress;
    private TextView mTextviewOfficeAddress;
    private ImageView mImageviewStartTimeSetting;
    private ImageView mImageviewEndTimeSetting;
    private TextView mTextviewStartTime;
    private TextView mTextviewEndTime;
    /**
     * Pads hours and minutes to two digits, so 7 is shown as "07" and 5 as "05".
     */
    private final DecimalFormat df = new DecimalFormat("00");

    /**
     * Must be called before onResume, because setPrivacyMasterOn changes the icon of mFab and the
     * time pickers are built on mContext.
     */
    public void setContextFab(Context context, FloatingActionButton fab)
    {
        mContext = context;
        mFab = fab;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the argument nothing is resolved and mItem stays null. If the id is not in
        // ITEM_MAP, the dereference of mItem.name fails.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = AppList.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
            ApplicationClass.mSelectItemName = mItem.name;
            // Stores the first position whose package equals this item's package; if no entry
            // matches, mPreviousItemIndex keeps whatever value it had.
            for(int i = 0; i < AppList.mItemListIndex.size(); i++)
            {
                if(mItem.pack.equals(AppList.mItemListIndex.get(i))) {
                    ApplicationClass.mPreviousItemIndex = i;
                    break;
                }
            }

            // The lookup returns null when the host layout has no view with that id, and then the
            // title is left unchanged.
            Activity activity = this.getActivity();
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
            if (appBarLayout != null) {
                String title = mItem.name + " " + getString(R.string.setting);
                appBarLayout.setTitle(title);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // false keeps the inflated tree out of container, because the fragment manager attaches it
        // itself.
        View rootView = inflater.inflate(R.layout.item_detail, container, false);

        //Layout
        mLayoutLockTypeAlways = (LinearLayout) rootView.findViewById(R.id.layout_lock_type_always);
        mLayoutLockTypeSmart = (LinearLayout) rootView.findViewById(R.id.layout_lock_type_smart);
        mLayoutLockTypeActivity = (LinearLayout) rootView.findViewById(R.id.layout_lock_type_activity);
        mLayoutLockTypePlace = (LinearLayout) rootView.findViewById(R.id.layout_lock_type_place);
        mLayoutLockTypePlaceStatus = (LinearLayout) rootView.findViewById(R.id.layout_loc_setting_status);
        mLayoutLockTypeTime = (LinearLayout) rootView.findViewById(R.id.layout_lock_type_time);
        mLayoutLockTypeRecord = (LinearLayout) rootView.findViewById(R.id.layout_lock_type_record);

        //Switch
        mSwitchTypeAlways = (Switch) rootView.findViewById(R.id.switch_lock_type_always);
        mSwitchTypeSmart = (Switch) rootView.findViewById(R.id.switch_lock_type_smart);
        mSwitchTypeActivity= (Switch) rootView.findViewById(R.id.switch_lock_type_activity);
        mSwitchTypePlace= (Switch) rootView.findViewById(R.id.switch_lock_type_place);
        mSwitchTypeTime= (Switch) rootView.findViewById(R.id.switch_lock_type_time);
        mSwitchTypeRecord= (Switch) rootView.findViewById(R.id.switch_lock_type_record);

        // These are click listeners, not checked-change listeners, so the handlers run only on
        // user taps. The programmatic setChecked calls in setUi and onSwitchChange do not call
        // back into onClick, and onSwitchChange is called by hand wherever it should run.
        mSwitchTypeAlways.setOnClickListener(this);
        mSwitchTypeSmart.setOnClickListener(this);
        mSwitchTypeActivity.setOnClickListener(this);
        mSwitchTypePlace.setOnClickListener(this);
        mSwitchTypeTime.setOnClickListener(this);
        mSwitchTypeRecord.setOnClickListener(this);

        //TextView
        mTextviewAlways = (TextView) rootView.findViewById(R.id.textview_lock_type_always);
        mTextviewSmart = (TextView) rootView.findViewById(R.id.textview_lock_type_smart);
        mTextviewActivity = (TextView) rootView.findViewById(R.id.textview_lock_type_activity);
        mTextviewPlace = (TextView) rootView.findViewById(R.id.textview_lock_type_place);
        mTextviewTime = (TextView) rootView.findViewById(R.id.textview_lock_type_time);
        mTextviewRecord = (TextView) rootView.findViewById(R.id.textview_lock_type_record);

        mTextViewTypePlaceStatus = (TextView) rootView.findViewById(R.id.textview_loc_setting_status);

        //Activity
        mSeekbarActivityThreshold = (SeekBar) rootView.findViewById(R.id.seekbar_activity_threshold);
        // The listener writes the threshold only for changes made by the user (see
        // onProgressChanged).
        mSeekbarActivityThreshold.setOnSeekBarChangeListener(this);
        mTextviewActivityThreshold = (TextView) rootView.findViewById(R.id.textview_activity_threshold);

        //Place
        mImageviewMapHome = (ImageView) rootView.findViewById(R.id.imageview_map_home);
        mImageviewMapHome.setOnClickListener(this);
        mImageviewMapOffice = (ImageView) rootView.findViewById(R.id.imageview_map_office);
        mImageviewMapOffice.setOnClickListener(this);
        // The map buttons start disabled; setUi(PLACE, true) or setSmartTypeComponent(true)
        // enables them.
        mImageviewMapHome.setEnabled(false);
        mImageviewMapOffice.setEnabled(false);

        mCheckboxHome = (CheckBox) rootView.findViewById(R.id.checkbox_home);
        // Unlike the switches, these checkboxes report programmatic setChecked calls too. So
        // setUi(PLACE, true) and the re-check guards in onCheckedChanged also run
        // onCheckedChanged.
        mCheckboxHome.setOnCheckedChangeListener(this);
        mCheckboxOffice = (CheckBox) rootView.findViewById(R.id.checkbox_office);
        mCheckboxOffice.setOnCheckedChangeListener(this);

        mTextviewHomeAddress = (TextView) rootView.findViewById(R.id.textview_home);
        mTextviewOfficeAddress = (TextView) rootView.findViewById(R.id.textview_office);

        //Time
        mImageviewStartTimeSetting = (ImageView) rootView.findViewById(R.id.imageview_start_time_setting);
        mImageviewStartTimeSetting.setOnClickListener(this);
        mImageviewEndTimeSetting = (ImageView) rootView.findViewById(R.id.imageview_end_time_setting);
        mImageviewEndTimeSetting.setOnClickListener(this);
        mTextviewStartTime = (TextView) rootView.findViewById(R.id.textview_start_time);
        mTextviewEndTime = (TextView) rootView.findViewById(R.id.textview_end_time);



        return rootView;
    }

    /**
     * The UI is rebuilt on every resume, so values changed in PlaceSettingActivity or elsewhere
     * show up after returning.
     */
    @Override
    public void onResume() {
        super.onResume();
        initialzeUi();
    }

    private void initialzeUi()
    {
        //Initialize Activity
        mSeekbarActivityThreshold.setProgress(SharedPreference.getInstance().getValue("activity_threshold" + ApplicationClass.mSelectItem, 2) - 1);
        mTextviewActivityThreshold.setText(String.valueOf(SharedPreference.getInstance().getValue("activity_threshold" + ApplicationClass.mSelectItem, 2) * 5) + getString(R.string.min));
        // The bar starts disabled; the replay in setPrivacyMasterOn enables it again only through
        // setUi(ACTIVITY, true) or setSmartTypeComponent(true).
        mSeekbarActivityThreshold.setEnabled(false);

        //Initialize Place
        if(SharedPreference.getInstance().getValue("home_location_lat", (double)0) != 0)
            mTextviewHomeAddress.setText(SharedPreference.getInstance().getValue("home_location_address", ""));

        if(SharedPreference.getInstance().getValue("office_location_lat", (double)0) != 0)
            mTextviewOfficeAddress.setText(SharedPreference.getInstance().getValue("office_location_address", ""));

        //Initialize Time
        if(SharedPreference.getInstance().getValue("privacy_type_smart_time" + ApplicationClass.mSelectItem, false)) {
            if(SharedPreference.getInstance().getValue("privacy_type_smart_time_start" + ApplicationClass.mSelectItem, -1) == -1)
            {
                // 1320 = 22 * 60, which matches the "22 : 00" label.
                SharedPreference.getInstance().putValue("privacy_type_smart_time_start" + ApplicationClass.mSelectItem, 1320);
                mTextviewStartTime.setText("22 : 00");
            }
            else
            {
                int startTime = SharedPreference.getInstance().getValue("privacy_type_smart_time_start" + ApplicationClass.mSelectItem, -1);
                // Splits minutes into hours and minutes, e.g. 1335 gives 1335 / 60 = 22 and 1335 %
                // 60 = 15, shown as "22 : 15".
                mTextviewStartTime.setText(df.format(startTime / 60) + " : " + df.format(startTime % 60));
            }

            if(SharedPreference.getInstance().getValue("privacy_type_smart_time_end" + ApplicationClass.mSelectItem, -1) == -1)
            {
                SharedPreference.getInstance().putValue("privacy_type_smart_time_end" + ApplicationClass.mSelectItem, 420);
                mTextviewEndTime.setText("07 : 00");
            }
            else
            {
                int endTime = SharedPreference.getInstance().getValue("privacy_type_smart_time_end" + ApplicationClass.mSelectItem, -1);
                mTextviewEndTime.setText(df.format(endTime / 60) + " : " + df.format(endTime % 60));
            }
        }

        // The bare item key holds the app's master on/off flag; a missing flag reads as off.
        if(!SharedPreference.getInstance().getValue(ApplicationClass.mSelectItem, false))
        {
            setPrivacyMasterOn(false);
        }
        else
        {
            setPrivacyMasterOn(true);
        }

        // Runs after the master replay, because that replay may set the home and office checkboxes
        // that the status text depends on.
        updateLocSettingStatus();
    }

    /**
     * The home or office place counts as set when its stored longitude is not 0; the checkbox
     * states come from the view, not from storage.
     */
    private void updateLocSettingStatus()
    {
        boolean bHome = false;
        boolean bOffice = false;
        if(SharedPreference.getInstance().getValue("home_location_lon", (double)0) != 0)
            bHome = true;

        if(SharedPreference.getInstance().getValue("office_location_lon", (double)0) != 0)
            bOffice = true;

        // The first branch that matches wins. For example, with both boxes checked but only home
        // saved, the text is "home only". With neither place saved it is "not set". With a place
        // saved but its box unchecked, it is "not protect".
        if(mCheckboxHome.isChecked() && mCheckboxOffice.isChecked() && bHome && bOffice)
            mTextViewTypePlaceStatus.setText(getString(R.string.type_place_both));
        else if(mCheckboxHome.isChecked() && bHome)
            mTextViewTypePlaceStatus.setText(getString(R.string.type_place_home_only));
        else if(mCheckboxOffice.isChecked() && bOffice)
            mTextViewTypePlaceStatus.setText(getString(R.string.type_place_office_only));
        else if(!bHome && !bOffice)
            mTextViewTypePlaceStatus.setText(getString(R.string.type_place_not_set));
        else
            mTextViewTypePlaceStatus.setText(getString(R.string.type_place_not_protect));
    }

    /**
     * Turning the master on enables the three mode switches and replays the stored privacy_type
     * through onSwitchChange, which checks the matching switch and rebuilds its section. Turning
     * it off closes every section through setUi and disables the mode switches, but leaves their
     * checked states as they are.
     */
    public void setPrivacyMasterOn(boolean bEnable)
    {
        if(bEnable)
        {
            PrivacySetting.getInstance().privacyEnable(true);
            mSwitchTypeAlways.setEnabled(true);
            mSwitchTypeSmart.setEnabled(true);
            mSwitchTypeRecord.setEnabled(true);

            // privacy_type is read again before each test because the onSwitchChange call inside
            // an earlier branch can change stored state. A stored 0 is checked against each
            // constant like any other value.
            if(SharedPreference.getInstance().getValue("privacy_type"+ ApplicationClass.mSelectItem, 0) == Constants.PRIVACY_TYPE_ALWAYS)
            {
                mSwitchTypeAlways.setChecked(true);
                onSwitchChange(mSwitchTypeAlways.getId());
            }
            if(SharedPreference.getInstance().getValue("privacy_type"+ ApplicationClass.mSelectItem, 0) == Constants.PRIVACY_TYPE_SMART)
            {
                // Smart is also registered with PrivacySetting here before the switch handler
                // runs, which registers it once more.
                PrivacySetting.getInstance().setPrivacy(Constants.SMART, true);
                mSwitchTypeSmart.setChecked(true);
                onSwitchChange(mSwitchTypeSmart.getId());
            }
            if(SharedPreference.getInstance().getValue("privacy_type"+ ApplicationClass.mSelectItem, 0) == Constants.PRIVACY_TYPE_RECORD)
            {
                mSwitchTypeRecord.setChecked(true);
                onSwitchChange(mSwitchTypeRecord.getId());
            }

            mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
        }
        else
        {
            // setUi is called for all six sections so that the smart sub-options and the place and
            // time controls are closed as well.
            PrivacySetting.getInstance().privacyEnable(false);

            setUi(Constants.ALWAYS, false);
            setUi(Constants.SMART, false);
            setUi(Constants.RECORD, false);
            setUi(Constants.ACTIVITY, false);
            setUi(Constants.PLACE, false);
            setUi(Constants.TIME, false);

            mSwitchTypeAlways.setEnabled(false);
            mSwitchTypeSmart.setEnabled(false);
            mSwitchTypeRecord.setEnabled(false);

            mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlock));
        }
    }

    /**
     * The current hour and minute are read on every click but used only as the starting value of
     * the two time pickers.
     */
    @Override
    public void onClick(View view) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);

        switch(view.getId())
        {
            case R.id.switch_lock_type_always:
                onSwitchChange(R.id.switch_lock_type_always);
                break;
            case R.id.switch_lock_type_smart:
                onSwitchChange(R.id.switch_lock_type_smart);
                break;
            case R.id.switch_lock_type_activity:
                onSwitchChange(R.id.switch_lock_type_activity);
                break;
            case R.id.switch_lock_type_place:
                // When the network location provider is off, checkLocationSetting shows a dialog
                // and returns false at once, and the place switch is put back to off without
                // calling onSwitchChange.
                if(checkLocationSetting()) {
                    onSwitchChange(R.id.switch_lock_type_place);
                }
                else
                {
                    mSwitchTypePlace.setChecked(false);
                }
                break;
            case R.id.imageview_map_home:
                // Tells PlaceSettingActivity which place it is editing; onActivityResult later
                // shows the address that activity returns.
                ApplicationClass.mLocationSetting = "home";
                startActivityForResult(new Intent(ApplicationClass.getContext(), PlaceSettingActivity.class), Constants.SETTING_HOME_LOC);
                break;
            case R.id.imageview_map_office:
                ApplicationClass.mLocationSetting = "office";
                startActivityForResult(new Intent(ApplicationClass.getContext(), PlaceSettingActivity.class), Constants.SETTING_OFFICE_LOC);
                break;
            case R.id.switch_lock_type_time:
                onSwitchChange(R.id.switch_lock_type_time);
                break;
            case R.id.imageview_start_time_setting:
                TimePickerDialog startTimePicker;
                // The picker runs in 24-hour mode. The chosen time is shown right away and stored
                // as minutes after midnight, e.g. 23:45 becomes 23 * 60 + 45 = 1425.
                startTimePicker = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        mTextviewStartTime.setText(df.format(selectedHour) + " : " + df.format(selectedMinute));
                        int startTime = selectedHour * 60 + selectedMinute;

                        SharedPreference.getInstance().putValue("privacy_type_smart_time_start" + ApplicationClass.mSelectItem, startTime);
                    }
                }, hour, minute, true);//Yes 24 hour time
                startTimePicker.setTitle("START TIME");
                startTimePicker.show();
                break;

            case R.id.imageview_end_time_setting:
                TimePickerDialog endTimePicker;
                endTimePicker = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        mTextviewEndTime.setText(df.format(selectedHour) + " : " + df.format(selectedMinute));
                        // Same encoding as the start time, e.g. 07:30 is stored as 450.
                        int endTime = selectedHour * 60 + selectedMinute;

                        SharedPreference.getInstance().putValue("privacy_type_smart_time_end" + ApplicationClass.mSelectItem, endTime);
                    }
                }, hour, minute, true);//Yes 24 hour time
                endTimePicker.setTitle("END TIME");
                endTimePicker.show();
                break;

            case R.id.switch_lock_type_record:
                onSwitchChange(R.id.switch_lock_type_record);
                break;

        }
    }

    /**
     * Acts on the switch's current checked state, not on a toggle. Callers set the state first, so
     * this method serves user taps, the replay in setPrivacyMasterOn and the mode exclusion in
     * setUi alike.
     */
    private void onSwitchChange(int id)
    {
        switch(id)
        {
            case R.id.switch_lock_type_always:
                // setPrivacy runs before setUi, so whatever it records is in place before setUi
                // unchecks the other two modes and replays their handlers.
                if(mSwitchTypeAlways.isChecked())
                {
                    PrivacySetting.getInstance().setPrivacy(Constants.ALWAYS, true);
                    setUi(Constants.ALWAYS, true);
                }
                else
                {
                    // Switching off the mode that is stored as the app's type turns the whole
                    // master off. Switching off any other mode only greys out its row.
                    if(SharedPreference.getInstance().getValue("privacy_type"+ ApplicationClass.mSelectItem, 0) == Constants.PRIVACY_TYPE_ALWAYS)
                    {
                        mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlock));
                        setPrivacyMasterOn(false);
                    }

                    setUi(Constants.ALWAYS, false);
                }
                break;

            case R.id.switch_lock_type_smart:
                if(mSwitchTypeSmart.isChecked())
                {
                    PrivacySetting.getInstance().setPrivacy(Constants.SMART, true);
                    setUi(Constants.SMART, true);
                }
                else
                {
                    if(SharedPreference.getInstance().getValue("privacy_type"+ ApplicationClass.mSelectItem, 0) == Constants.PRIVACY_TYPE_SMART)
                    {
                        mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlock));
                        setPrivacyMasterOn(false);
                    }

                    setUi(Constants.SMART, false);
                }
                break;

            case R.id.switch_lock_type_activity:
                if(mSwitchTypeActivity.isChecked())
                {
                    PrivacySetting.getInstance().setPrivacy(Constants.ACTIVITY, true);
                    setUi(Constants.ACTIVITY, true);
                }
                else
                {
                    // Activity may be switched off only if place or time is stored as on.
                    // Otherwise a toast is shown and the switch goes back on, so smart always
                    // keeps at least one sub-option. The break leaves the switch without changing
                    // PrivacySetting.
                    if(!SharedPreference.getInstance().getValue("privacy_type_smart_place"+ ApplicationClass.mSelectItem, false) &&
                            !SharedPreference.getInstance().getValue("privacy_type_smart_time"+ ApplicationClass.mSelectItem, false)){
                        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.privacy_type_no_item),
                                TastyToast.LENGTH_SHORT, TastyToast.DEFAULT);

                        mSwitchTypeActivity.setChecked(true);
                        break;
                    }

                    PrivacySetting.getInstance().setPrivacy(Constants.ACTIVITY, false);
                    setUi(Constants.ACTIVITY, false);
                }
                break;

            case R.id.switch_lock_type_place:
                if(mSwitchTypePlace.isChecked())
                {
                    PrivacySetting.getInstance().setPrivacy(Constants.PLACE, true);
                    setUi(Constants.PLACE, true);
                }
                else
                {
                    // The stored activity flag defaults to true here, matching the default in
                    // setUi, so on an app with no stored value, place can always be switched off.
                    if(!SharedPreference.getInstance().getValue("privacy_type_smart_activity"+ ApplicationClass.mSelectItem, true) &&
                            !SharedPreference.getInstance().getValue("privacy_type_smart_time"+ ApplicationClass.mSelectItem, false)){
                        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.privacy_type_no_item),
                                TastyToast.LENGTH_SHORT, TastyToast.DEFAULT);

                        mSwitchTypePlace.setChecked(true);
                        break;
                    }

                    PrivacySetting.getInstance().setPrivacy(Constants.PLACE, false);
                    setUi(Constants.PLACE, false);
                }
                break;

            case R.id.switch_lock_type_time:
                if(mSwitchTypeTime.isChecked())
                {
                    PrivacySetting.getInstance().setPrivacy(Constants.TIME, true);
                    setUi(Constants.TIME, true);
                }
                else
                {
                    // Same rule for time: it stays on unless activity or place is stored as on.
                    if(!SharedPreference.getInstance().getValue("privacy_type_smart_activity"+ ApplicationClass.mSelectItem, true) &&
                            !SharedPreference.getInstance().getValue("privacy_type_smart_place"+ ApplicationClass.mSelectItem, false)){
                        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.privacy_type_no_item),
                                TastyToast.LENGTH_SHORT, TastyToast.DEFAULT);
                        mSwitchTypeTime.setChecked(true);
                        break;
                    }
                    PrivacySetting.getInstance().setPrivacy(Constants.TIME, false);
                    setUi(Constants.TIME, false);
                }
                break;

            case R.id.switch_lock_type_record:
                if(mSwitchTypeRecord.isChecked())
                {
                    // Record sets the global enable itself before registering the mode, unlike
                    // always and smart.
                    PrivacySetting.getInstance().privacyEnable(true);
                    PrivacySetting.getInstance().setPrivacy(Constants.RECORD, true);
                    setUi(Constants.RECORD, true);
                }
                else
                {
                    // Switching record off while it is not the stored type changes nothing here,
                    // so the record row keeps its current look.
                    if(SharedPreference.getInstance().getValue("privacy_type"+ ApplicationClass.mSelectItem, 0) == Constants.PRIVACY_TYPE_RECORD)
                    {
                        mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlock));
                        PrivacySetting.getInstance().privacyEnable(false);
                        setPrivacyMasterOn(false);
                    }
                }
                break;
        }
    }

    /**
     * Runs for user taps and for programmatic setChecked calls. Each path ends in
     * updateLocSettingStatus so the status line follows the boxes.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId())
        {
            case R.id.checkbox_home:
                if(b){
                    PrivacySetting.getInstance().setPrivacy(Constants.PLACE_HOME, true);
                }
                else
                {
                    // At least one of home and office must stay checked. Unchecking the last one
                    // shows a toast and checks it again, which re-enters this method with b true
                    // before the outer call returns.
                    if(!mCheckboxOffice.isChecked()){
                        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.privacy_type_no_item),
                                TastyToast.LENGTH_SHORT, TastyToast.DEFAULT);
                        mCheckboxHome.setChecked(true);
                        break;
                    }
                    PrivacySetting.getInstance().setPrivacy(Constants.PLACE_HOME, false);
                }
                break;

            case R.id.checkbox_office:
                if(b){
                    PrivacySetting.getInstance().setPrivacy(Constants.PLACE_OFFICE, true);
                }
                else
                {
                    if(!mCheckboxHome.isChecked()){
                        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.privacy_type_no_item),
                                TastyToast.LENGTH_SHORT, TastyToast.DEFAULT);
                        mCheckboxOffice.setChecked(true);
                        break;
                    }
                    PrivacySetting.getInstance().setPrivacy(Constants.PLACE_OFFICE, false);
                }
                break;
        }

        // Also runs after the early break in the guard, so the status is refreshed twice on that
        // path, once in the re-entered call and once here.
        updateLocSettingStatus();
    }

    /**
     * enableMode is one of the Constants section ids. For the three top modes, enabling one
     * unchecks the other two and runs their handlers, which may turn the master off when the
     * stored type is one of those two. Disabling only changes the look.
     */
    public void setUi(int enableMode, boolean bEnable)
    {
        switch(enableMode)
        {
            case Constants.ALWAYS : // Always
                if(bEnable) {
                    // Unchecking first and then calling onSwitchChange makes each of the other
                    // modes take its unchecked branch.
                    mSwitchTypeSmart.setChecked(false);
                    mSwitchTypeRecord.setChecked(false);
                    onSwitchChange(mSwitchTypeSmart.getId());
                    onSwitchChange(mSwitchTypeRecord.getId());

                    setSmartTypeComponent(false);
                    setLayoutDesign(mLayoutLockTypeAlways, true);
                    setLayoutDesign(mLayoutLockTypeSmart, false);
                    setLayoutDesign(mLayoutLockTypeRecord, false);

                    mTextviewAlways.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_always, 0, 0, 0);
                    mTextviewSmart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_smart_dark, 0, 0, 0);
                    mTextviewRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_record_dark, 0, 0, 0);
                }
                else
                {
                    setLayoutDesign(mLayoutLockTypeAlways, false);

                    mTextviewAlways.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_always_dark, 0, 0, 0);
                }
                break;
            case Constants.SMART: // Smart
                if(bEnable)
                {
                    mSwitchTypeAlways.setChecked(false);
                    mSwitchTypeRecord.setChecked(false);
                    onSwitchChange(mSwitchTypeAlways.getId());
                    onSwitchChange(mSwitchTypeRecord.getId());

                    setSmartTypeComponent(true);
                    // Defaults used when nothing is stored: activity on, place off, time off.
                    boolean activity  = SharedPreference.getInstance().getValue("privacy_type_smart_activity"+ApplicationClass.mSelectItem, true);
                    boolean place = SharedPreference.getInstance().getValue("privacy_type_smart_place"+ApplicationClass.mSelectItem, false);
                    boolean time = SharedPreference.getInstance().getValue("privacy_type_smart_time"+ApplicationClass.mSelectItem, false);
                    // Activity is forced on when neither place nor time is on. With all three
                    // false the stored activity becomes true; with place true and activity false
                    // it stays false.
                    SharedPreference.getInstance().putValue("privacy_type_smart_activity"+ApplicationClass.mSelectItem, (!(place || time) || activity));
                    // The switches are set before their handlers run, since onSwitchChange reads
                    // isChecked. Activity is handled first so its guard sees the stored values
                    // written just above.
                    mSwitchTypeActivity.setChecked((!(place || time )|| activity));
                    mSwitchTypePlace.setChecked(place);
                    mSwitchTypeTime.setChecked(time);
                    onSwitchChange(mSwitchTypeActivity.getId());
                    onSwitchChange(mSwitchTypePlace.getId());
                    onSwitchChange(mSwitchTypeTime.getId());

                    setLayoutDesign(mLayoutLockTypeAlways, false);
                    setLayoutDesign(mLayoutLockTypeRecord, false);
                    setLayoutDesign(mLayoutLockTypeSmart, true);

                    mTextviewAlways.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_always_dark, 0, 0, 0);
                    mTextviewRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_record_dark, 0, 0, 0);
                    mTextviewSmart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_smart, 0, 0, 0);
                }
                else
                {
                    setLayoutDesign(mLayoutLockTypeSmart, false);

                    setSmartTypeComponent(false);
                    mTextviewSmart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_smart_dark, 0, 0, 0);
                }
                break;
            case Constants.ACTIVITY: // Activity
                if(bEnable)
                {
                    mTextviewActivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_activity, 0, 0, 0);
                    mSeekbarActivityThreshold.setEnabled(true);
                    PrivacySetting.getInstance().setPrivacy(Constants.ACTIVITY, true);
                }
                else
                {
                    mSeekbarActivityThreshold.setEnabled(false);
                    mTextviewActivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_activity_dark, 0, 0, 0);
                    PrivacySetting.getInstance().setPrivacy(Constants.ACTIVITY, false);
                }
                break;

            case Constants.PLACE: // Place
                if(bEnable)
                {
                    mLayoutLockTypePlaceStatus.setVisibility(View.VISIBLE);

                    mTextviewPlace.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_place, 0, 0, 0);
                    mImageviewMapHome.setEnabled(true);
                    mImageviewMapOffice.setEnabled(true);

                    mCheckboxHome.setEnabled(true);
                    mCheckboxOffice.setEnabled(true);

                    // Each box defaults to checked when nothing is stored. Setting it fires
                    // onCheckedChanged, which passes the state on to PrivacySetting.
                    mCheckboxHome.setChecked(SharedPreference.getInstance().getValue("privacy_type_smart_place_home"+ApplicationClass.mSelectItem, true));
                    mCheckboxOffice.setChecked(SharedPreference.getInstance().getValue("privacy_type_smart_place_office"+ApplicationClass.mSelectItem, true));
                }
                else
                {
                    mLayoutLockTypePlaceStatus.setVisibility(View.GONE);
                    mImageviewMapHome.setEnabled(false);
                    mImageviewMapOffice.setEnabled(false);

                    mCheckboxHome.setEnabled(false);
                    mCheckboxOffice.setEnabled(false);

                    mTextviewPlace.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_place_dark, 0, 0, 0);
                }
                break;

            case Constants.TIME: // Time
                if(bEnable)
                {
                    mTextviewTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_time, 0, 0, 0);
                    mImageviewStartTimeSetting.setEnabled(true);
                    mImageviewEndTimeSetting.setEnabled(true);
                    // Same -1 default handling as in initialzeUi: 1320 and 420 minutes are written
                    // the first time, matching the 22:00 and 07:00 labels.
                    if(SharedPreference.getInstance().getValue("privacy_type_smart_time_start" + ApplicationClass.mSelectItem, -1) == -1)
                    {
                        SharedPreference.getInstance().putValue("privacy_type_smart_time_start" + ApplicationClass.mSelectItem, 1320);
                        mTextviewStartTime.setText("22 : 00");
                    }
                    else
                    {
                        int startTime = SharedPreference.getInstance().getValue("privacy_type_smart_time_start" + ApplicationClass.mSelectItem, -1);
                        mTextviewStartTime.setText(df.format(startTime / 60) + " : " + df.format(startTime % 60));
                    }

                    if(SharedPreference.getInstance().getValue("privacy_type_smart_time_end" + ApplicationClass.mSelectItem, -1) == -1)
                    {
                        SharedPreference.getInstance().putValue("privacy_type_smart_time_end" + ApplicationClass.mSelectItem, 420);
                        mTextviewEndTime.setText("07 : 00");
                    }
                    else
                    {
                        int endTime = SharedPreference.getInstance().getValue("privacy_type_smart_time_end" + ApplicationClass.mSelectItem, -1);
                        mTextviewEndTime.setText(df.format(endTime / 60) + " : " + df.format(endTime % 60));
                    }
                }
                else
                {
                    mTextviewTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_time_dark, 0, 0, 0);
                    mImageviewStartTimeSetting.setEnabled(false);
                    mImageviewEndTimeSetting.setEnabled(false);
                }
                break;

            case Constants.RECORD: // Record
                if(bEnable) {
                    // Same exclusion as for always: the other two modes are unchecked and replayed
                    // before the record row is highlighted and the smart sub-rows are closed.
                    mSwitchTypeAlways.setChecked(false);
                    mSwitchTypeSmart.setChecked(false);
                    onSwitchChange(mSwitchTypeAlways.getId());
                    onSwitchChange(mSwitchTypeSmart.getId());

                    setSmartTypeComponent(false);
                    setLayoutDesign(mLayoutLockTypeRecord, true);
                    setLayoutDesign(mLayoutLockTypeAlways, false);
                    setLayoutDesign(mLayoutLockTypeSmart, false);

                    mTextviewAlways.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_always_dark, 0, 0, 0);
                    mTextviewSmart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_smart_dark, 0, 0, 0);
                    mTextviewActivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_activity_dark, 0, 0, 0);
                    mTextviewPlace.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_place_dark, 0, 0, 0);
                    mTextviewTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_time_dark, 0, 0, 0);
                    mTextviewRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_record, 0, 0, 0);
                }
                else
                {
                    setLayoutDesign(mLayoutLockTypeRecord, false);
                    mTextviewRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_record_dark, 0, 0, 0);
                }
                break;
        }
    }

    /**
     * Shows or hides the smart sub-option switches and enables or disables every control inside
     * those rows together. Only the disabling branch resets their icons to the dark ones; the
     * enabling branch leaves icons to setUi.
     */
    private void setSmartTypeComponent(boolean bEnable )
    {
        if(bEnable)
        {
            setLayoutDesign(mLayoutLockTypeActivity, true);
            setLayoutDesign(mLayoutLockTypePlace, true);
            setLayoutDesign(mLayoutLockTypeTime, true);

            mSwitchTypeActivity.setEnabled(true);
            mSwitchTypePlace.setEnabled(true);
            mSwitchTypeTime.setEnabled(true);
            mCheckboxHome.setEnabled(true);
            mCheckboxOffice.setEnabled(true);
            mSeekbarActivityThreshold.setEnabled(true);
            mImageviewMapHome.setEnabled(true);
            mImageviewMapOffice.setEnabled(true);

            mSwitchTypeActivity.setVisibility(View.VISIBLE);
            mSwitchTypePlace.setVisibility(View.VISIBLE);
            mSwitchTypeTime.setVisibility(View.VISIBLE);

        }
        else
        {
            mTextviewActivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_activity_dark, 0, 0, 0);
            mTextviewPlace.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_place_dark, 0, 0, 0);
            mTextviewTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_type_time_dark, 0, 0, 0);

            setLayoutDesign(mLayoutLockTypeActivity, false);
            setLayoutDesign(mLayoutLockTypePlace, false);
            setLayoutDesign(mLayoutLockTypeTime, false);

            mSwitchTypeActivity.setEnabled(false);
            mSwitchTypePlace.setEnabled(false);
            mSwitchTypeTime.setEnabled(false);

            mCheckboxHome.setEnabled(false);
            mCheckboxOffice.setEnabled(false);
            mSeekbarActivityThreshold.setEnabled(false);
            mImageviewMapHome.setEnabled(false);
            mImageviewMapOffice.setEnabled(false);

            mSwitchTypeActivity.setVisibility(View.GONE);
            mSwitchTypePlace.setVisibility(View.GONE);
            mSwitchTypeTime.setVisibility(View.GONE);
        }
    }

    /**
     * The colors are read through the application context rather than the fragment's activity, so
     * this works whatever host is attached.
     */
    public void setLayoutDesign(LinearLayout layout, boolean bEnable)
    {
        if(bEnable)
        {
            layout.setBackgroundColor(ApplicationClass.getContext().getResources().getColor(R.color.layout_default));
            // Elevation is only changed on versions newer than KITKAT; older versions get the
            // background color alone.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                layout.setElevation(10);
        }
        else
        {
            layout.setBackgroundColor(ApplicationClass.getContext().getResources().getColor(R.color.very_light_gray));
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                layout.setElevation(0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if(b) {
            mTextviewActivityThreshold.setText(String.valueOf((i+1) * 5) + getString(R.string.min));
            SharedPreference.getInstance().putValue("activity_threshold" + ApplicationClass.mSelectItem, i+1);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The address extra is read only when the result carries an Intent; with no data the previous
     * text stays.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The cases are matched against resultCode, so the branch taken depends on the result code
        // that PlaceSettingActivity returns.
        switch(resultCode)
        {
            case Constants.SETTING_HOME_LOC:
                if(data != null)
                    mTextviewHomeAddress.setText(data.getStringExtra("homeAddress"));
                break;
            case Constants.SETTING_OFFICE_LOC:
                if(data != null)
                    mTextviewOfficeAddress.setText(data.getStringExtra("officeAddress"));
        }
    }

    /**
     * LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of provider names, and only
     * "network" decides the result. Since the dialog is asynchronous the method returns false
     * right after showing it, and the user's choice does not change that value.
     */
    private boolean checkLocationSetting()
    {
        boolean bRet = false;

        //Check Location Setting
        final String locSetting = Settings.Secure.getString(ApplicationClass.getContext().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // A null setting string would fail here; an empty list counts as network off.
        if (locSetting.contains("network") == false) {
            LayoutInflater li = LayoutInflater.from(ApplicationClass.getContext());
            View promptsView = li.inflate(R.layout.custom_dialog3, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            alertDialogBuilder.setView(promptsView);
            // Network is known to be off on this path, so the label shown can only be the GPS one
            // or the none one.
            String text = getResources().getString(R.string.curr_location_setting, getLocationSetting(locSetting.contains("gps"), locSetting.contains("network")));

            TextView dialogTextview = (TextView) promptsView.findViewById(R.id.textview_custom_dialog);
            dialogTextview.setText(Html.fromHtml(text));

            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    })
                    .setNegativeButton(getString(R.string.popup_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog alert = alertDialogBuilder.create();
            // The button text is changed in onShow because getButton returns null before the
            // dialog has been shown.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setTextSize(14);
                    btnPositive.setText(Html.fromHtml("<b><i>" + getString(R.string.popup_ok) + "</i><b>"));

                    Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnNegative.setTextSize(14);
                }
            });
            alert.show();
        //Location Settings Check End
        } else {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Maps the two provider flags to a label, with GPS and network together counting as the high
     * setting.
     */
    private String getLocationSetting(boolean bGps, boolean bNetwork)
    {
        String Setting;

        if(bGps && bNetwork)
        {
            Setting = getString(R.string.location_setting_high);
        }
        else if(bGps)
        {
            Setting = getString(R.string.location_setting_gps);
        }
        else if(bNetwork)
        {
            Setting = getString(R.string.location_setting_battery);
        }
        else
        {
            Setting = getString(R.string.location_setting_none);
        }

        return Setting;
    }

}
