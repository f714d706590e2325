/*
 * The main screen shows either every installed app or only the protected apps in a RecyclerView. A
 * floating button turns protection on and off, and a navigation drawer opens the settings screens.
 * Each onResume re-checks usage-stats access and fingerprint capability, then starts
 * ApplistLoadingAsyncTask. That task waits for ApplicationClass.mAppListLoadingComplete and then
 * chains AppLoadingAsyncTask, which builds the adapters and wires up the list. Preferences such as
 * "start_protect" and "privacy_list" are the state shared by the button, the lifecycle methods and
 * the timer tasks, and they decide when AppCheckService and GoogleApiClientService are started or
 * stopped. After each load, two daemon timers drive a status banner and a short hide-and-show
 * sequence for the side bar.
 */
package com.obriro.smartlock;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obriro.smartlock.applist.AppList;
import com.obriro.smartlock.applist.AppListAdapter;
import com.obriro.smartlock.applist.PrivacyAppList;
import com.obriro.smartlock.applist.PrivacyAppListAdapter;
import com.obriro.smartlock.customtoast.TastyToast;
import com.obriro.smartlock.wavescroll.WaveSideBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * recyclerView, mAppListAdapter and mPrivacyAppListAdapter stay null until
 * AppLoadingAsyncTask.onPostExecute has run, so the side-bar listener and the options-menu toggle
 * rely on a load having finished before the user touches them.
 */
public class MainActivity extends AppCompatActivity {

    FloatingActionButton mFab;
    AppListAdapter mAppListAdapter;
    PrivacyAppListAdapter mPrivacyAppListAdapter;
    /**
     * Declared as View and cast to RecyclerView at each use; it is assigned only in
     * AppLoadingAsyncTask.onPostExecute.
     */
    View recyclerView;
    WaveSideBarView mSideBarView;

    /**
     * Reassigned to the layouts of guide 1, guide 4 and guide 5 in turn, so each guide-toast
     * method shows whichever of these was inflated last.
     */
    private View mFirstGuideToastView;
    /**
     * Inflated once in onCreate; customToast rewrites its text each time instead of inflating a
     * new view.
     */
    private View mTipToastView;
    private TextView mTextviewPrivacyAppCnt;
    private ProgressDialog mProgressDialog;
    /**
     * mUiTick's parity chooses the banner text, and mWaveTick counts 100 ms steps of the side-bar
     * sequence; both are reset to 0 before their timers are scheduled.
     */
    private Timer mUiTimer;
    private int mUiTick = 0;
    private Timer mWaveScrollTimer;
    private int mWaveTick = 0;
    /**
     * Stays true only until the first onResume, so the empty-list shutdown check is skipped on the
     * very first resume after creation.
     */
    private boolean mFirstCheck = true;
    private DrawerLayout mDrawerLayout;
    private NotiManager mNotiManager;
    /**
     * Assigned only in onResume, and only on non-Samsung devices running M or later.
     */
    FingerprintManager mFingerprintManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);

        mSideBarView = (WaveSideBarView) findViewById(R.id.side_view);

        mSideBarView.setOnTouchLetterChangeListener(new WaveSideBarView.OnTouchLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {

                // The cast assumes the LinearLayoutManager installed by AppLoadingAsyncTask; only
                // the first character of the touched letter is used.
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) ((RecyclerView)recyclerView).getLayoutManager();

                // "#" always jumps to the top of the list instead of looking anything up.
                if(String.valueOf(letter.charAt(0)).equals("#")) {
                    // (0, 0) for 1st,
                    mLayoutManager.scrollToPositionWithOffset(0, 0);
                }
                else {
                    // The code treats AppList.mCharList as a flat list in which each letter is
                    // followed by its list position as a string. For example, with
                    // ["A","0","B","5"], touching "B" finds index 2, parses element 3 ("5") and
                    // scrolls to position 5. A letter that is not in the list does nothing.
                    if (AppList.mCharList.indexOf(String.valueOf(letter.charAt(0))) != -1) {

                        mLayoutManager.scrollToPositionWithOffset(Integer.valueOf(AppList.mCharList.get(AppList.mCharList.indexOf(String.valueOf(letter.charAt(0))) + 1)), 0); // (0, 0) for 1st,
                    }
                }
            }
        });

        // Used at the end of onCreate to inflate the two reusable toast views.
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (LAYOUT_INFLATER_SERVICE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up indicator is replaced by a menu icon, and onOptionsItemSelected maps
        // android.R.id.home to opening the drawer.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This instance is created only here; the button and onResume paths each build their own
        // NotiManager for the notification refresh.
        if (mNotiManager == null) {
            mNotiManager = new NotiManager();
        }

        mFab = (FloatingActionButton) findViewById(R.id.fab_protect);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Turning protection on is refused with a toast while "privacy_list" is empty, and
                // in that case no state changes at all.
                if (SharedPreference.getInstance().getValue("start_protect", false) == false) {
                    if (SharedPreference.getInstance().getValue("privacy_list", "").equals("")) {
                        TastyToast.makeText(ApplicationClass.getContext(), MainActivity.this.getString(R.string.protect_setting_none), TastyToast.LENGTH_SHORT, TastyToast.CONFUSING);
                        return;
                    }

                    // The flag is stored first; then the button is restyled pink with the lock
                    // icon.
                    SharedPreference.getInstance().putValue("start_protect", true);

                    mFab.setRippleColor(getResources().getColor(R.color.accent));
                    mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_pink)));
                    mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_lock));
                    mFab.invalidate();

                    // AppCheckService is started here only when "setting_new_engine" equals
                    // SETTING_ENGINE_POWER; with any other value this path leaves it alone.
                    if (SharedPreference.getInstance().getValue("setting_new_engine", 0) == Constants.SETTING_ENGINE_POWER) {
                        startService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                    }

                    // GoogleApiClientService runs only while "privacy_type_smart_activity_list" is
                    // non-empty, and "service_google_recognition_started" keeps a second start
                    // from being issued.
                    if (SharedPreference.getInstance().getValue("privacy_type_smart_activity_list", "").equals("")) {
                        ApplicationClass.getContext().stopService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
                    } else {
                        if (SharedPreference.getInstance().getValue("service_google_recognition_started", false) == false) {
                            ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
                        }
                    }

                    TastyToast.makeText(getApplicationContext(), MainActivity.this.getString(R.string.protect_start), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);

                    // Fires once, 1000 ms after protection is switched on, and shows at most one
                    // tip. tip1 is shown the first time, tip2 the second time, and nothing after
                    // that, because each key is set to false once its tip is shown.
                    Handler handler=new Handler(){
                        @Override
                        public void handleMessage(Message msg) {

                            if (SharedPreference.getInstance().getValue("tip1", true) == true) {
                                SharedPreference.getInstance().putValue("tip1", false);
                                customToast(MainActivity.this.getString(R.string.tip1));
                            }
                            else if (SharedPreference.getInstance().getValue("tip2", true) == true) {
                                SharedPreference.getInstance().putValue("tip2", false);
                                customToast(MainActivity.this.getString(R.string.tip2));
                            }

                        }
                    };

                    handler.sendEmptyMessageDelayed(0, 1000);

                }
                else {
                    // Turning protection off stops both services whether or not either one was
                    // running, and restyles the button gray with the unlock icon.
                    SharedPreference.getInstance().putValue("start_protect", false);

                    mFab.setRippleColor(getResources().getColor(R.color.accent));
                    mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_gray)));
                    mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_unlock));
                    mFab.invalidate();

                    stopService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                    stopService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));

                    TastyToast.makeText(getApplicationContext(), MainActivity.this.getString(R.string.protect_stop), TastyToast.LENGTH_SHORT, TastyToast.INFO);

                }

                // The notification is refreshed after each toggle so that its content follows the
                // new state. The same ID, NOTI_CODE, is used for cancelling here and in onResume.
                if (SharedPreference.getInstance().getValue("setting_show_noti", false) == true) {
                    NotiManager notiManager = new NotiManager();
                    notiManager.showNotification();
                }
                else {
                    NotiManager notiManager = new NotiManager();
                    notiManager.cancelNotification(Constants.NOTI_CODE);
                }

            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A snapshot of the drawer items in menu order; the index of the tapped item is what
        // drawerMenuHandler switches on, so the Constants.DRAWER_MENU_* values must match this
        // order.
        final List<MenuItem> items = new ArrayList<>();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // A null tint list keeps each drawer icon in its own colors.
        navigationView.setItemIconTintList(null);
        Menu menu = navigationView.getMenu();
        for(int i = 0; i < menu.size(); i++){
            items.add(menu.getItem(i));
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer is closed before the handler runs; an item not in the snapshot yields
                // index -1, which matches no case.
                menuItem.setChecked(true);
                mDrawerLayout.closeDrawers();

                drawerMenuHandler(items.indexOf(menuItem));

                return true;
            }
        });

        mTextviewPrivacyAppCnt = (TextView) findViewById(R.id.textview_privacy_app_cnt);

        // Runs on every onCreate, and onPause finishes the activity on most exits, so these
        // registrations are repeated on most visits.
        LocDetectAlarmRegister.getInstance().setLocDetectAlarms();
        startService(new Intent(this, ScreenStateService.class));

        // Guide 1 is the initial guide view; AppLoadingAsyncTask and fourthUserGuideToast later
        // replace it with guides 4 and 5.
        mFirstGuideToastView = inflater.inflate(R.layout.toast_first_guide_1, (ViewGroup) findViewById(R.id.layout_first_guide_1));
        mTipToastView = inflater.inflate(R.layout.custom_toast2, (ViewGroup) findViewById(R.id.custom_toast_layout2));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The result is stored on ApplicationClass so that other classes can read whether usage
        // access is granted.
        ApplicationClass.mGetUsageSetting = checkUsageSetting();

        // "fingerprint_support" is decided in three ways. On Samsung devices it simply mirrors
        // whether the chosen lock type is LOCK_TYPE_FINGERPRINT. Below M it is always false.
        // Otherwise it needs the USE_FINGERPRINT permission, detected hardware and at least one
        // enrolled fingerprint.
        if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            if (SharedPreference.getInstance().getValue("lock_type", Constants.LOCK_TYPE_NUMBER) == Constants.LOCK_TYPE_FINGERPRINT) {
                SharedPreference.getInstance().putValue("fingerprint_support", true);
            }
            else {
                SharedPreference.getInstance().putValue("fingerprint_support", false);
            }
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            SharedPreference.getInstance().putValue("fingerprint_support", false);
        }
        else {
            mFingerprintManager = (FingerprintManager) ApplicationClass.getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            if (ActivityCompat.checkSelfPermission(ApplicationClass.getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                    && mFingerprintManager.isHardwareDetected()) {
                if (mFingerprintManager.hasEnrolledFingerprints()) {
                    SharedPreference.getInstance().putValue("fingerprint_support", true);
                }
                else {
                    SharedPreference.getInstance().putValue("fingerprint_support", false);
                }
            }
            else {
                SharedPreference.getInstance().putValue("fingerprint_support", false);
            }
        }

        // On later resumes an empty "privacy_list" forces protection off and stops both services;
        // the button's look is brought in line afterwards, when AppLoadingAsyncTask finishes.
        if (mFirstCheck == false) {
            if (SharedPreference.getInstance().getValue("privacy_list", "").equals("")) {
                SharedPreference.getInstance().putValue("start_protect", false);
                stopService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                stopService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
            }
        }

        if (mFirstCheck == true) {
            mFirstCheck = false;
        }

        // The flag is reset so that leaving this screen finishes it, unless the drawer sets the
        // flag again; the side bar is hidden until loading ends.
        ApplicationClass.mSubMenuOpen = false;
        mSideBarView.setVisibility(View.GONE);

        // The list is reloaded on every resume; the work runs on the thread-pool executor rather
        // than the serial default.
        new ApplistLoadingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // On the first resume both adapters are still null, so these refreshes only affect
        // adapters left from an earlier load.
        if (mAppListAdapter != null) {
            mAppListAdapter.notifyDataSetChanged();
        }

        if (mPrivacyAppListAdapter != null) {
            mPrivacyAppListAdapter.notifyDataSetChanged();
        }

        // Restarts AppCheckService when protection is on but its "service_app_check_started" flag
        // is false; unlike the button path, this does not check "setting_new_engine".
        if (SharedPreference.getInstance().getValue("start_protect", false) == true && SharedPreference.getInstance().getValue("service_app_check_started", false) == false) {
            startService(new Intent(ApplicationClass.getContext(), AppCheckService.class));

            if (SharedPreference.getInstance().getValue("privacy_type_smart_activity_list", "").equals("")) {
                ApplicationClass.getContext().stopService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
            } else {
                if (SharedPreference.getInstance().getValue("service_google_recognition_started", false) == false) {
                    ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
                }
            }
        }

        // This is the same show-or-cancel refresh as the button, so the notification matches
        // "setting_show_noti" after every resume.
        if (SharedPreference.getInstance().getValue("setting_show_noti", false) == true) {
            NotiManager notiManager = new NotiManager();
            notiManager.showNotification();
        }
        else {
            NotiManager notiManager = new NotiManager();
            notiManager.cancelNotification(Constants.NOTI_CODE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the banner updates; its tasks post to the UI thread, and nulling the field lets
        // the next load create a new timer.
        if (mUiTimer != null) {
            mUiTimer.cancel();
            mUiTimer = null;
        }

        // Unless a drawer screen was opened, the shared lists are cleared and the activity is
        // finished, so the next visit runs onCreate and a full reload again. System.gc only
        // requests a collection.
        if (ApplicationClass.mSubMenuOpen == false) {
            AppList.ITEMS.clear();
            AppList.ITEM_MAP.clear();
            PrivacyAppList.ITEM_MAP.clear();
            finish();
            System.gc();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // When only protected apps are shown, the item title is switched to the "show all apps"
        // text; otherwise the title from the menu resource is kept.
        if (!ApplicationClass.mShowAllAppList) {
            menu.findItem(R.id.app_information).setTitle(getString(R.string.menu_show_all_apps));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;

            case R.id.app_information:

                // The flag is read again by AppLoadingAsyncTask on every load, so the chosen mode
                // carries over into later reloads.
                ApplicationClass.mShowAllAppList = !ApplicationClass.mShowAllAppList;

                // Showing all apps reuses mAppListAdapter, which AppLoadingAsyncTask always
                // builds.
                if (ApplicationClass.mShowAllAppList) {
                    ((RecyclerView) recyclerView).setAdapter(mAppListAdapter);
                    TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.show_all_apps), TastyToast.LENGTH_SHORT, TastyToast.DEFAULT);
                    item.setTitle(getString(R.string.menu_show_lock_apps));

                    mSideBarView.setVisibility(View.VISIBLE);
                } else {
                    // A fresh PrivacyAppList and adapter are built on each switch instead of
                    // reusing mPrivacyAppListAdapter; the side bar is made visible in both modes.
                    PrivacyAppList privacyAppList = new PrivacyAppList();
                    PrivacyAppListAdapter privacyAppListAdapter = new PrivacyAppListAdapter(privacyAppList.ITEMS);
                    ((RecyclerView) recyclerView).setAdapter(privacyAppListAdapter);
                    TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.show_lock_apps), TastyToast.LENGTH_SHORT, TastyToast.DEFAULT);
                    item.setTitle(getString(R.string.menu_show_all_apps));

                    mSideBarView.setVisibility(View.VISIBLE);
                }

                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * mSubMenuOpen is set before any launch, even for an index that matches no case, so onPause
     * keeps this activity alive instead of finishing it.
     */
    public void drawerMenuHandler(int menu) {
        ApplicationClass.mSubMenuOpen = true;

        switch (menu) {
            case Constants.DRAWER_MENU_APP_SETTING :
                startActivity(new Intent(ApplicationClass.getContext(), SettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case Constants.DRAWER_MENU_CHANGE_PICTURE :
                startActivity(new Intent(ApplicationClass.getContext(), BackgroundSettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case Constants.DRAWER_MENU_CHANGE_LOCK_TYPE :
                startActivity(new Intent(ApplicationClass.getContext(), LockTypeSettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case Constants.DRAWER_MENU_CHANGE_PASSWORD :
                showChangePasswordDialog();
                break;
            case Constants.DRAWER_MENU_SHOW_RECORD :
                startActivity(new Intent(ApplicationClass.getContext(), ReadLogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case Constants.DRAWER_MENU_GUIDE :
                startActivity(new Intent(ApplicationClass.getContext(), UserGuideActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case Constants.DRAWER_MENU_FAQ :
                startActivity(new Intent(ApplicationClass.getContext(), FaqActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case Constants.DRAWER_MENU_APP_INFO :
                // This is the only entry that adds a slide transition and omits
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(ApplicationClass.getContext(), AppInformationActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
                break;
            case Constants.DRAWER_MENU_APP_UPGRADE :
                // Opens an external store page through ACTION_VIEW, handled by whatever app
                // resolves it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obriro.smartlockpro")));
                break;

        }

    }

    /**
     * The dialog cannot be cancelled by tapping outside it; the Close button's empty listener just
     * lets the dialog dismiss itself. Each reset button sets ApplicationClass.mChangePassword
     * before opening its screen and then dismisses the dialog.
     */
    private void showChangePasswordDialog() {

        View promptView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_change_password, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();

        // The button listeners are attached after show(); they find their views through
        // promptView, which is the dialog's content.
        Button changePassword = (Button) promptView.findViewById(R.id.button_reset_password);
        changePassword.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationClass.mChangePassword = true;
                startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                alert.dismiss();
            }
        } );

        Button changePattern = (Button) promptView.findViewById(R.id.button_reset_pattern);
        changePattern.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationClass.mChangePassword = true;
                // Only the pattern path sets "first_pattern" to true before PatternActivity
                // starts.
                SharedPreference.getInstance().putValue("first_pattern", true);
                startActivity(new Intent(ApplicationClass.getContext(), PatternActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                alert.dismiss();
            }
        } );

    }

    /**
     * From Lollipop on, the app's own uid is checked for OPSTR_GET_USAGE_STATS, and only
     * MODE_ALLOWED counts as granted, so MODE_DEFAULT or MODE_IGNORED give false. Below Lollipop
     * this always returns true, and a missing package gives false.
     */
    private boolean checkUsageSetting() {
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,  applicationInfo.uid, applicationInfo.packageName);
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }

            if (granted)
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Shows the view that is current when called; window touches are blocked for 1500 ms and then
     * restored by the handler.
     */
    private void firstUserGuideToast() {
        if (mFirstGuideToastView != null) {
            // Block touches while the guide toast is shown
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            final Toast toast = new Toast(MainActivity.this);
            toast.setGravity(Gravity.TOP, 0, 200);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(mFirstGuideToastView);

            toast.show();

            Handler handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            };

            handler.sendEmptyMessageDelayed(0, 1500);

        }
    }

    /**
     * Shows guide 4 at the bottom. After 1000 ms, and only while "first_guide_menu" is still true,
     * it inflates guide 5 into the shared view, shows it through lastUserGuideToast and clears the
     * key. Guide 5 therefore appears once, while guide 4 can reappear on every load.
     */
    private void fourthUserGuideToast() {
        if (mFirstGuideToastView != null) {
            final Toast toast = new Toast(MainActivity.this);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(mFirstGuideToastView);

            toast.show();

            Handler handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {

                    if (SharedPreference.getInstance().getValue("first_guide_menu", true) == true) {

                        LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                        mFirstGuideToastView = inflater.inflate(R.layout.toast_first_guide_5, (ViewGroup) MainActivity.this.findViewById(R.id.layout_first_guide_5));

                        lastUserGuideToast();

                        SharedPreference.getInstance().putValue("first_guide_menu", false);
                    }
                }
            };

            handler.sendEmptyMessageDelayed(0, 1000);

        }
    }

    /**
     * Shows whatever mFirstGuideToastView holds at that moment, at the left edge with an x offset
     * of -35.
     */
    private void lastUserGuideToast() {
        if (mFirstGuideToastView != null) {
            final Toast toast = new Toast(MainActivity.this);
            toast.setGravity(Gravity.LEFT, -35, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(mFirstGuideToastView);

            toast.show();
        }
    }

    /**
     * The shared tip view is rewritten and shown with a long duration, 550 pixels below the top.
     */
    public void customToast(String content) {
        if (mTipToastView != null) {
            TextView contentText = (TextView)mTipToastView.findViewById(R.id.toast_content2);
            contentText.setText(content);

            Toast toast = new Toast(MainActivity.this);
            toast.setGravity(Gravity.TOP, 0, 550);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(mTipToastView);
            toast.show();
        }
    }

    /**
     * The first stage of loading: it shows a non-cancellable progress dialog, waits, and then
     * hands off to AppLoadingAsyncTask. The dialog stays up until the second task finishes.
     */
    private class ApplistLoadingAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This dialog is stored in the field so that AppLoadingAsyncTask.onPostExecute can
            // dismiss it later.
            mProgressDialog = new ProgressDialog(MainActivity.this);
            mProgressDialog.setMessage(MainActivity.this.getString(R.string.app_list_loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * This runs on a pool thread and returns only once
         * ApplicationClass.mAppListLoadingComplete becomes true.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Wait until the application has finished loading the app list
            while (ApplicationClass.mAppListLoadingComplete == false) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the second task is started from there.
            new AppLoadingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * The second stage of loading builds the adapters off the main thread, then sets up the list,
     * the button, the guides and both timers on the main thread.
     */
    private class AppLoadingAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The all-apps adapter is always built, so the toggle has it in either mode.
            mAppListAdapter = new AppListAdapter(AppList.ITEMS);
            // The protected-app adapter is rebuilt only in protected-app mode; in all-apps mode
            // mPrivacyAppListAdapter keeps its earlier value, or stays null.
            if (!ApplicationClass.mShowAllAppList) {
                PrivacyAppList privacyAppList = new PrivacyAppList();
                mPrivacyAppListAdapter = new PrivacyAppListAdapter(privacyAppList.ITEMS);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The RecyclerView is looked up here, and it gets a new vertical LinearLayoutManager
            // on every load.
            recyclerView = findViewById(R.id.item_list);
            assert recyclerView != null;
            LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            ((RecyclerView)recyclerView).setLayoutManager(layoutManager);
            PinnedHeaderDecoration decoration = new PinnedHeaderDecoration();
            // Items of view type 1 are registered as pinned headers; create returns true for every
            // position, so every header of that type pins.
            decoration.registerTypePinnedHeader(1, new PinnedHeaderDecoration.PinnedHeaderCreator() {
                @Override
                public boolean create(RecyclerView parent, int adapterPosition) {
                    return true;
                }
            });
            ((RecyclerView)recyclerView).addItemDecoration(decoration);

            // The adapter follows ApplicationClass.mShowAllAppList, matching what
            // onCreateOptionsMenu shows as the item title.
            if (ApplicationClass.mShowAllAppList) {
                ((RecyclerView) recyclerView).setAdapter(mAppListAdapter);

                mSideBarView.setVisibility(View.VISIBLE);
            } else {
                ((RecyclerView) recyclerView).setAdapter(mPrivacyAppListAdapter);

                mSideBarView.setVisibility(View.VISIBLE);
            }

            ((RecyclerView)recyclerView).invalidate();

            if (recyclerView != null) {
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) ((RecyclerView) recyclerView).getLayoutManager();
                // Restores the scroll position saved in ApplicationClass.mPreviousItemIndex, with
                // the item aligned to the top edge.
                mLayoutManager.scrollToPositionWithOffset(ApplicationClass.mPreviousItemIndex, 0); // (0, 0) for 1st,
            }

            // The button's look is resynced with "start_protect", which onResume may have just set
            // to false for an empty list.
            if (SharedPreference.getInstance().getValue("start_protect", false) == true) {
                mFab.setRippleColor(getResources().getColor(R.color.accent));
                mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_pink)));
                mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_lock));
                mFab.invalidate();
            } else {
                SharedPreference.getInstance().putValue("start_protect", false);
                mFab.setRippleColor(getResources().getColor(R.color.accent));
                mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_gray)));
                mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_fab_unlock));
                mFab.invalidate();
            }

            try {
                // If the field is null, a new dialog is created only so that dismiss can be called
                // on it; any exception is printed and loading continues.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(MainActivity.this);
                }
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Guide choice: with an empty list, guide 1 is shown with touches blocked; with a list
            // but protection off, guide 4 is shown, possibly followed by guide 5; with protection
            // on, no guide is shown.
            if (SharedPreference.getInstance().getValue("privacy_list", "").equals("")) {
                firstUserGuideToast();
            }
            else if (SharedPreference.getInstance().getValue("start_protect", false) == false) {
                LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                mFirstGuideToastView = inflater.inflate(R.layout.toast_first_guide_4, (ViewGroup) MainActivity.this.findViewById(R.id.layout_first_guide_4));
                fourthUserGuideToast();
            }

            mUiTick = 0;
            // The text alternates every 1500 ms; onPause cancels this timer, but not
            // mWaveScrollTimer.
            mUiTimer = new Timer("uiTimer", true);
            mUiTimer.schedule(new UiUpdateTimerTask(), 1500, 1500);

            // The wave timer is a daemon timer whose first run comes after 100 ms and then every
            // 100 ms; WaveScrollTimerTask cancels itself after its last step.
            mWaveTick = 0;
            mWaveScrollTimer = new Timer("waveTimer", true);
            mWaveScrollTimer.schedule(new WaveScrollTimerTask(), 100, 100);

        }
    }

    /**
     * Each run posts one step to the UI thread. Traced from 0: at 100 ms nothing happens; at 200
     * ms (tick 1) AppCheckService is stopped and the side bar becomes invisible; at 300 ms (tick
     * 2) it is gone; at 500 ms (tick 4) the service is restarted when the power engine and
     * protection are both on; at 700 ms (tick 6) the bar is shown again.
     */
    private class WaveScrollTimerTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mWaveTick is read and changed only inside this posted Runnable, so every
                    // step runs on the UI thread.
                    if (mWaveTick == 1) {
                        stopService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                        mSideBarView.setVisibility(View.INVISIBLE);
                    }

                    if (mWaveTick == 2) {
                        mSideBarView.setVisibility(View.GONE);
                    }

                    if (mWaveTick == 4) {
                        if (SharedPreference.getInstance().getValue("setting_new_engine", 0) == Constants.SETTING_ENGINE_POWER
                                && SharedPreference.getInstance().getValue("start_protect", false) == true) {
                            startService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                        }
                    }

                    if (mWaveTick == 6) {
                        mSideBarView.setVisibility(View.VISIBLE);
                        // Cancelling the task ends the sequence; later runs are not scheduled, so
                        // mWaveTick stops at 7.
                        WaveScrollTimerTask.this.cancel();
                    }

                    mWaveTick++;

                }
            });

        }
    }

    /**
     * Each tick flips between a status text and the protected-app count, using an even or odd
     * mUiTick. The background shows gray when protection is off and light red when it is on.
     */
    private class UiUpdateTimerTask extends TimerTask {
        /**
         * Each run posts to the UI thread and reads "start_protect" afresh, so the banner follows
         * a toggle within one 1500 ms period.
         */
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (SharedPreference.getInstance().getValue("start_protect", false) == false) {
                        mTextviewPrivacyAppCnt.setBackgroundColor(getResources().getColor(R.color.gray));

                        // At 1500 ms mUiTick is 0, so the status text is shown; at 3000 ms the
                        // count from "privacy_cnt" is formatted into privacy_app_cnt, and the two
                        // keep alternating.
                        if (mUiTick % 2 == 0)
                            mTextviewPrivacyAppCnt.setText(R.string.privacy_app_no);
                        else
                            mTextviewPrivacyAppCnt.setText(MainActivity.this.getString(R.string.privacy_app_cnt, SharedPreference.getInstance().getValue("privacy_cnt", 0)));
                    } else {
                        mTextviewPrivacyAppCnt.setBackgroundColor(getResources().getColor(R.color.light_red));

                        if (mUiTick % 2 == 0)
                            mTextviewPrivacyAppCnt.setText(R.string.privacy_app_yes);
                        else
                            mTextviewPrivacyAppCnt.setText(MainActivity.this.getString(R.string.privacy_app_cnt, SharedPreference.getInstance().getValue("privacy_cnt", 0)));
                    }

                    // The tick grows without bound; only its parity is used.
                    mUiTick++;

                }
            });

        }
    }

}
