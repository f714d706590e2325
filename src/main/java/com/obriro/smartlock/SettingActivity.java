/*
 * Settings screen built from a preference XML. Changes are copied into the app's own
 * SharedPreference store with a type conversion per key. Some changes have side effects, such as
 * starting or stopping AppCheckService, showing the notification and reloading the app list. The
 * change listener is registered in onResume and removed in onPause, so edits are mirrored only
 * while the screen is in front. onResume also looks up mPrefFakeNotiButton before the listener can
 * fire. A separate button starts a temporary PRO trial.
 */
package com.obriro.smartlock;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.obriro.smartlock.applist.AppList;
import com.obriro.smartlock.customtoast.TastyToast;

public class SettingActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener{
    private SharedPreferences mPrefs;
    private Preference mPrefButton, mPrefFakeNotiButton;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
        setupActionBar();
        addPreferencesFromResource(R.xml.pref_general_setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        mPrefButton = findPreference("setting_try_pro_version"); // Free temporary PRO version
        mPrefButton.setOnPreferenceClickListener(this);

        mPrefFakeNotiButton = findPreference("setting_use_fake_noti");
        // The fake notification option can be changed only while the power engine is selected. The
        // same rule is applied again when the engine setting changes.
        if(SharedPreference.getInstance().getValue("setting_new_engine", 0) == Constants.SETTING_ENGINE_POWER) {
            mPrefFakeNotiButton.setEnabled(true);
        }
        else{
            mPrefFakeNotiButton.setEnabled(false);
        }
        // 현재 선택된 값을 요약으로 표시
        showListSummary("setting_lock_delay");
        showListSummary("setting_new_engine");
    }

    @Override
    protected void onPause() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    //'setting_lock_delay', 'setting_new_engine'은 Integer형으로, 'setting_get_pro_version'은 코드 확인에 사용
    //그외의 키값은 모두 boolean형으로 프리퍼런스 값을 저장함.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if("setting_lock_delay".equals(key)){
            try {
                // List preferences store their values as strings, so the chosen entry is parsed to
                // an int before being copied. "1" is used if the key has no value.
                int value = Integer.valueOf(sharedPreferences.getString(key, "1"));
                SharedPreference.getInstance().putValue(key, value);
                showListSummary("setting_lock_delay");
            }catch(ClassCastException e){
                e.printStackTrace();
            }
        }else if("setting_new_engine".equals(key)){
            try{
                int value = Integer.valueOf(sharedPreferences.getString(key, "1"));
                // Choosing the power engine starts AppCheckService right away, and any other
                // engine stops it, matching the check in onResume.
                if(value==Constants.SETTING_ENGINE_POWER) {
                    ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                    mPrefFakeNotiButton.setEnabled(true);
                }else {
                    ApplicationClass.getContext().stopService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                    mPrefFakeNotiButton.setEnabled(false);
                }
                SharedPreference.getInstance().putValue(key, value);
                showListSummary("setting_new_engine");
            }catch(ClassCastException e){
                e.printStackTrace();
            }
        }else if("setting_get_pro_version".equals(key)){
            try{
                String value = sharedPreferences.getString(key, "");
                // A match stores setting_set_pro_version as true and shows a success toast. Any
                // other entry only shows a mismatch toast and stores nothing.
                if("<PRO_VERSION_CODE>".equals(value)) {
                    TastyToast.makeText(getApplicationContext(), getString(R.string.setting_category_5_sub_2_match), 0, 1);
                    SharedPreference.getInstance().putValue("setting_set_pro_version", true);
                }
                else {
                    TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.setting_category_5_sub_2_mismatch), 0, 6);
                }
            }catch(ClassCastException e){
                e.printStackTrace();
            }
        }
        else {
            try {
                // Every other key is read as a boolean. A ClassCastException from a key of another
                // type is printed, and nothing is copied for that key.
                boolean value = sharedPreferences.getBoolean(key, true);
                SharedPreference.getInstance().putValue(key, value);
                //시스템 앱 보기 체크박스가 변경되면 AppList.java의 리스트를 갱신함.
                if ("setting_view_system_apps".equals(key)) {
                    ApplistLoadingAsyncTask myAsyncTask = new ApplistLoadingAsyncTask();
                    // Running on the shared thread pool keeps the reload off the UI thread and
                    // stops it waiting behind AsyncTasks queued on the default serial executor.
                    myAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Noti 보이기가 변경될 때
                if ("setting_show_noti".equals(key)) {
                    if (value) {
                        new NotiManager(). showNotification();
                    } else {
                        new NotiManager().cancelNotification(Constants.NOTI_CODE);
                    }
                }
                // "Use Fake Noti" is changed
                if ("setting_use_fake_noti".equals(key)) {
                    ApplicationClass.mFakeNotiSettingChanged = true;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        SharedPreference.getInstance().putValue("preminum_version", true);
        SharedPreference.getInstance().putValue("setting_try_pro_version", System.currentTimeMillis());
        SharedPreference.getInstance().putValue("previous_bg_img", SharedPreference.getInstance().getValue("background_image_type", "bg_basic_2"));
        TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.setting_try_pro_toast), 0, 1);

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    //list형 preference의 선택된 항목을 요약설명으로 표시하는 기능.
    private void showListSummary(String onWhichPreferenceSummaryShouldBeChanged){
        ListPreference listPref = (ListPreference)findPreference(onWhichPreferenceSummaryShouldBeChanged);
        if(listPref!=null){
            // findIndexOfValue gives -1 when the stored value is not among the entry values. In
            // that case the summary is cleared instead of indexing out of range.
            int idx = listPref.findIndexOfValue(listPref.getValue());
            listPref.setSummary(idx>=0 ? listPref.getEntries()[idx] : null);
        }
    }

    //액션바 셋업
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // 액션바 Up 버튼 활성화
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Reloads the app list off the UI thread behind a non-cancelable progress dialog.
     * mAppListLoadingComplete is false from the start of the reload until onPostExecute.
     */
    private class ApplistLoadingAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is shown once the activity is finishing, because its window is going away.
            if (!isFinishing()) {
                if (mProgressDialog==null) mProgressDialog = new ProgressDialog(SettingActivity.this);
                mProgressDialog.setMessage(getString(R.string.app_list_refresh));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApplicationClass.mAppListLoadingComplete= false;
            AppList.getList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ApplicationClass.mAppListLoadingComplete= true;
            if (!isFinishing()) {
                try {
                    if (mProgressDialog==null) mProgressDialog = new ProgressDialog(SettingActivity.this);
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
