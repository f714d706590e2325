/*
 * Shows the detail screen for one selected app: a toolbar with up navigation, an
 * ItemDetailFragment in item_detail_container and a floating button that toggles privacy
 * protection for ApplicationClass.mSelectItem. The button icon mirrors the boolean preference
 * stored under that item key, and a click flips protection through PrivacySetting and tells the
 * fragment. When privacy_list is empty, two guide toasts are chained 1.5 seconds apart while the
 * window ignores touches.
 */
package com.obriro.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

public class ItemDetailActivity extends AppCompatActivity  implements View.OnClickListener {

    /**
     * Public and passed to the fragment through setContextFab.
     */
    public FloatingActionButton mFab;
    private ItemDetailFragment mFragment;
    private View mFirstGuideToastView;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        // 가장 상단 상단 Bar 설정
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        // FAB 설정
        mFab = (FloatingActionButton) findViewById(R.id.fab_protect);
        mFab.setOnClickListener(this);

        // Fragment 설정
        // After a recreation the restored fragment is the one shown, so that one is used.
        mFragment = savedInstanceState == null ? new ItemDetailFragment()
                : (ItemDetailFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        // Called for both new and restored fragments, so after recreation the fragment again holds
        // this activity and button.
        mFragment.setContextFab(this, mFab);

        // Action Bar 설정
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 저장된 상태가 없을 때에만 Fragment 를 추가한다.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The item id from the launching intent is handed to the fragment under the same key.
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            mFragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, mFragment).commit();
        }

        // FAB 초기화
        initialize();

        // 사용자 가이드 초기화
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated here but shown only by firstUserGuideToast1, and replaced by the second guide
        // layout before firstUserGuideToast2.
        mFirstGuideToastView = inflater.inflate(R.layout.toast_first_guide_2,
                (ViewGroup) findViewById(R.id.layout_first_guide_2));

        // 초기 사용자라면 컨텍스트 잠금 사용자 가이드 출력
        if(SharedPreference.getInstance().getValue("privacy_list", "")
                .equals("") == true) {
            // An empty privacy_list, also the default, is treated as a first-time user and starts
            // the guide chain.
            firstUserGuideToast1();
        }
    }

    /**
     * A true value under the selected item's key shows the lock icon; false or missing shows the
     * unlock icon.
     */
    private void initialize() {

        // 앱을 선택한 초기에 한번만 실행
        if(SharedPreference.getInstance().getValue(ApplicationClass.mSelectItem, false) == true) {
            mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
        } else {
            mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlock));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            navigateUpTo(new Intent(this, MainActivity.class));
            // Up goes to MainActivity through navigateUpTo instead of the default up handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {

            case R.id.fab_protect:
                String privacy = null;
                // The stored value decides the direction: false or missing turns protection on,
                // true turns it off; fragment state and icon are updated to match.
                if (SharedPreference.getInstance().getValue(ApplicationClass.mSelectItem, false) == false) {
                    privacy = getString(R.string.privacy_on);
                    PrivacySetting.getInstance().privacyEnable(true);
                    mFragment.setPrivacyMasterOn(true);
                    mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
                } else {
                    privacy = getString(R.string.privacy_off);
                    PrivacySetting.getInstance().privacyEnable(false);
                    mFragment.setPrivacyMasterOn(false);
                    mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlock));
                }

                // Snackbar 생성
                Snackbar.make(view, ApplicationClass.mSelectItemName
                        + " : " + privacy, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                break;
            default:
                break;
        }
    }

    /**
     * Blocks touches on the whole window while the first toast shows 600 px below the top; after
     * 1500 ms the flag is cleared and the second toast follows.
     */
    private void firstUserGuideToast1() {

        if (mFirstGuideToastView != null) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            Toast toast = new Toast(this);
            toast.setGravity(Gravity.TOP, 0, 600);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(mFirstGuideToastView);
            toast.show();

            // The anonymous Handler binds to the calling thread's looper; only the delay matters,
            // the empty message carries nothing.
            new Handler() {
                public void handleMessage(Message msg) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    // 사용자 가이드 초기화
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Reuses the same field, so firstUserGuideToast2 shows the third guide layout
                    // rather than the first.
                    mFirstGuideToastView = inflater.inflate(R.layout.toast_first_guide_3,
                            (ViewGroup) findViewById(R.id.layout_first_guide_3));

                    firstUserGuideToast2();
                }
            }.sendEmptyMessageDelayed(0, 1500);
        }
    }

    /**
     * Same pattern as the first toast, 1100 px from the top, with touches blocked again for 1500
     * ms.
     */
    private void firstUserGuideToast2() {

        if (mFirstGuideToastView != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            Toast toast2 = new Toast(this);
            toast2.setGravity(Gravity.TOP, 0, 1100);
            toast2.setDuration(Toast.LENGTH_SHORT);
            toast2.setView(mFirstGuideToastView);
            toast2.show();

            new Handler() {
                public void handleMessage(Message msg) {
                    // Clear the flag after 1.5sec.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }.sendEmptyMessageDelayed(0, 1500);
        }
    }
}
