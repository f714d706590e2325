/*
 * Robolectric tests for MainActivity (app list, side letter bar, protection button and drawer) and
 * for how AppList orders and indexes apps. openList runs AsyncTasks inline, loads the list, marks
 * loading complete and builds the activity. leave pauses whichever controller the test opened
 * last. The helpers read toast text, row labels, the notification's second action and the service
 * intents recorded by the shadow application. They also tap the side bar at the centre of a
 * letter's slot.
 */
package com.obriro.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obriro.smartlock.applist.AppList;
import com.obriro.smartlock.applist.AppListAdapter;
import com.obriro.smartlock.applist.PrivacyAppList;
import com.obriro.smartlock.applist.PrivacyAppListAdapter;
import com.obriro.smartlock.wavescroll.WaveSideBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainActivity (list, protection FAB, drawer) and the app list's order rules. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest extends TestSupport {

    private ActivityController<MainActivity> mController;

    /**
     * Runs after every test, including one whose assertions failed.
     */
    @After
    public void leave() {
        if (mController != null) {
            mController.pause();
        }
    }

    /** Opens the list once the splash has loaded the installed apps, as on a phone. */
    private MainActivity openList() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppList.getList();
        ApplicationClass.mAppListLoadingComplete = true;
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(2000);
        return mController.get();
    }

    private String text(int id) {
        return context.getString(id);
    }

    private static String toast(int viewId) {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(viewId)).getText().toString();
    }

    private static String rowName(RecyclerView list, int child) {
        return ((TextView) list.getChildAt(child).findViewById(R.id.textview_applist_name)).getText().toString();
    }

    private static void touchLetter(WaveSideBarView bar, int index) {
        // Repeats WaveSideBarView's slot height for its 27 characters and aims at the slot's
        // centre. Index 13 is M, 13.5 slots below the top padding.
        float slot = (bar.getHeight() - bar.getPaddingTop() - bar.getPaddingBottom()) / 27f;
        float y = bar.getPaddingTop() + slot * (index + 0.5f);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Down picks the letter and up clears the mark, as a real tap would.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    /**
     * Drains the recorded queue. A call made before an action therefore discards older intents,
     * and the next call returns only those the action caused.
     */
    private List<String> services(boolean started) {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = started ? shadowOf(mController.get().getApplication()).getNextStartedService()
                : shadowOf(mController.get().getApplication()).getNextStoppedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private String notificationAction() {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // actions[1] is the notification's second action button. Its title names the next
        // protection step.
        return shadowOf(nm).getNotification(657831504).actions[1].title.toString();
    }

    @Test
    public void listJumpsByLetterTogglesLockedAppsAndOpensDetail() {
        for (char c = 'A'; c <= 'Z'; c++) {
            // Gives labels Aapp to Zapp with packages com.t.a to com.t.z.
            installApp("com.t." + Character.toLowerCase(c), c + "app");
        }
        installApp("com.t.apricot", "apricot");
        installApp("com.t.avocado", "Avocado");
        prefs().putValue("com.t.m", true);
        // com.t.zz is listed as locked but is never installed.
        prefs().putValue("privacy_list", ",com.t.m,com.t.zz");
        MainActivity activity = openList();
        RecyclerView list = activity.findViewById(R.id.item_list);
        // Ordering ignores case, so apricot and Avocado sit between Aapp and Bapp.
        assertEquals(Arrays.asList("Aapp", "apricot", "Avocado", "Bapp"),
                Arrays.asList(rowName(list, 0), rowName(list, 1), rowName(list, 2), rowName(list, 3)));
        ImageView lockState = list.getChildAt(0).findViewById(R.id.imageview_app_lock_state);
        assertEquals(R.drawable.ic_unlock, shadowOf(lockState.getDrawable()).getCreatedFromResId());

        touchLetter(activity.findViewById(R.id.side_view), 13);
        // Aapp, apricot, Avocado and Bapp through Lapp come before M: 12 + 2 = 14 rows, so the
        // jump puts Mapp first.
        assertEquals(14, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("Mapp", rowName(list, 0));
        lockState = list.getChildAt(0).findViewById(R.id.imageview_app_lock_state);
        // com.t.m is stored as true, so its row shows the lock icon.
        assertEquals(R.drawable.ic_lock, shadowOf(lockState.getDrawable()).getCreatedFromResId());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The menu item switches to locked apps only. The list shows one row because com.t.zz has
        // no installed app, a toast appears and the title changes to offer all apps again.
        toolbar.getMenu().performIdentifierAction(R.id.app_information, 0);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Mapp", rowName(list, 0));
        assertEquals(text(R.string.show_lock_apps), toast(R.id.tasty_message));
        assertEquals(text(R.string.menu_show_all_apps), toolbar.getMenu().findItem(R.id.app_information).getTitle());

        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries an item id that ITEM_MAP resolves back to the tapped app.
        assertEquals("com.t.m", AppList.ITEM_MAP.get(detail.getStringExtra("item_id")).pack);

        mController.pause();
        activity = openList();
        toolbar = activity.findViewById(R.id.toolbar);
        // A new MainActivity keeps the locked-only filter, as its menu title shows. Toggling it
        // lists every item in AppList.ITEMS again.
        assertEquals(text(R.string.menu_show_all_apps), toolbar.getMenu().findItem(R.id.app_information).getTitle());
        toolbar.getMenu().performIdentifierAction(R.id.app_information, 0);
        idle();
        assertEquals(AppList.ITEMS.size(), ((RecyclerView) activity.findViewById(R.id.item_list)).getAdapter().getItemCount());
    }

    @Test
    public void aRecycledRowShowsOnlyTheLockTypesOfItsNewApp() {
        // com.t.smart is a smart lock with the time option, and com.t.always is locked with no
        // type stored.
        prefs().putValue("com.t.smart", true);
        prefs().putValue("privacy_type" + "com.t.smart", 1);
        prefs().putValue("privacy_type_smart_time" + "com.t.smart", true);
        prefs().putValue("com.t.always", true);
        RecyclerView.Adapter[] adapters = {
                new AppListAdapter(Arrays.asList(new AppList.AppListItem("0", "Smart", null, "com.t.smart"),
                        new AppList.AppListItem("1", "Always", null, "com.t.always"))),
                new PrivacyAppListAdapter(Arrays.asList(new PrivacyAppList.AppListItem("0", "Smart", null, "com.t.smart"),
                        new PrivacyAppList.AppListItem("1", "Always", null, "com.t.always")))};
        for (RecyclerView.Adapter adapter : adapters) {
            // A themed parent lets the row layout inflate with the app theme outside an activity.
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(context, R.style.AppTheme)), 0);
            adapter.onBindViewHolder(row, 0);
            // The same holder is bound to the smart app and then rebound to the other, as a
            // recycled row would be.
            adapter.onBindViewHolder(row, 1);
            ImageView activity = row.itemView.findViewById(R.id.imageview_applist_locktype_activity);
            ImageView time = row.itemView.findViewById(R.id.imageview_applist_locktype_time);
            // Both icons must be back to their unlock versions, so no lock-type icon carries over
            // from the earlier binding.
            assertEquals(R.drawable.ic_unlock_type_activity, shadowOf(activity.getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.ic_unlock_type_time, shadowOf(time.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void fabRefusesWithoutLockedAppThenTurnsProtectionOnAndOff() throws Exception {
        installApp("com.t.mail", "Mail");
        prefs().putValue("setting_show_noti", true);
        prefs().putValue("setting_new_engine", 1);
        MainActivity activity = openList();
        FloatingActionButton fab = activity.findViewById(R.id.fab_protect);
        // With nothing locked, the button only shows protect_setting_none and leaves start_protect
        // false.
        fab.performClick();
        assertEquals(text(R.string.protect_setting_none), toast(R.id.tasty_message));
        assertFalse(prefs().getValue("start_protect", false));

        prefs().putValue("privacy_list", ",com.t.mail");
        prefs().putValue("privacy_cnt", 1);
        prefs().putValue("privacy_type_smart_activity_list", ",com.t.mail");
        // Discards service intents recorded during start-up.
        services(true);
        fab.performClick();
        assertTrue(prefs().getValue("start_protect", false));
        // Turning protection on starts AppCheckService and then GoogleApiClientService, shows
        // protect_start and sets the notification's action to stop.
        assertEquals(Arrays.asList(AppCheckService.class.getName(), GoogleApiClientService.class.getName()), services(true));
        assertEquals(text(R.string.protect_start), toast(R.id.tasty_message));
        assertEquals(text(R.string.noti_button_stop_protect), notificationAction());
        idleFor(1000);
        // After a second, tip1 shows in a toast with its own layout.
        assertEquals(text(R.string.tip1), toast(R.id.toast_content2));
        TextView status = activity.findViewById(R.id.textview_privacy_app_cnt);
        // Polls at most 70 times, sleeping 50 ms of real time between idles, so at most 3.5 s. It
        // stops as soon as the status shows privacy_app_yes.
        for (int i = 0; i < 70 && !status.getText().toString().equals(text(R.string.privacy_app_yes)); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(text(R.string.privacy_app_yes), status.getText().toString());

        // Clears the stopped-service queue before protection is turned off.
        services(false);
        fab.performClick();
        assertFalse(prefs().getValue("start_protect", false));
        // Turning off stops the same two services in the same order and sets the notification's
        // action back to start.
        assertEquals(Arrays.asList(AppCheckService.class.getName(), GoogleApiClientService.class.getName()), services(false));
        assertEquals(text(R.string.protect_stop), toast(R.id.tasty_message));
        assertEquals(text(R.string.noti_button_start_protect), notificationAction());
    }

    @Test
    public void drawerChangePasswordDialogOpensPasswordOrPattern() {
        MainActivity activity = openList();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_change_password, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The password choice starts PasswordActivity, sets mChangePassword and dismisses the
        // dialog.
        dialog.findViewById(R.id.button_reset_password).performClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ApplicationClass.mChangePassword);
        assertFalse(dialog.isShowing());

        // Cleared by hand so the pattern check shows that the second choice sets it again.
        ApplicationClass.mChangePassword = false;
        drawer.getMenu().performIdentifierAction(R.id.drawer_change_password, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_reset_pattern).performClick();
        started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PatternActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ApplicationClass.mChangePassword);
        // The pattern choice also stores first_pattern as true.
        assertTrue(prefs().getValue("first_pattern", false));
    }

    @Test
    public void drawerOpensAppInfoFaqAndUpgradeLink() {
        MainActivity activity = openList();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_app_info, 0);
        assertEquals(AppInformationActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.drawer_faq, 0);
        assertEquals(FaqActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.drawer_upgrade, 0);
        // The upgrade entry opens a view intent with a data URI and sets mSubMenuOpen.
        Intent upgrade = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertNotNull(upgrade.getData());
        assertTrue(ApplicationClass.mSubMenuOpen);
    }

    @Test
    public void listSortsByNameIgnoringCaseLatinBeforeHangulWithInitialJumpIndex() {
        installApp("com.t.banana", "banana");
        installApp("com.t.apple", "Apple");
        installApp("com.t.avocado", "avocado");
        installApp("com.t.bag", "\uAC00\uBC29");
        installApp("com.t.magpie", "\uAE4C\uCE58");
        installApp("com.t.tree", "\uB098\uBB34");
        installApp("com.t.hippo", "\uD558\uB9C8");
        installApp("com.t.last", "\uD7A3");
        // The app labelled Home does not appear in ITEMS.
        installApp("com.t.launcher", "Home");
        AppList.getList();
        List<String> names = new ArrayList<>();
        for (AppList.AppListItem item : AppList.ITEMS) {
            names.add(item.name);
        }
        // Latin names come first, sorted without regard to case, followed by the Hangul ones.
        assertEquals(Arrays.asList("Apple", "avocado", "banana", "\uAC00\uBC29", "\uAE4C\uCE58", "\uB098\uBB34",
                "\uD558\uB9C8", "\uD7A3"), names);
        // mCharList alternates an initial with the position of its first item: A at 0, B at 2,
        // then Hangul initials at 3, 4, 5 and 6. The item at 7 adds no pair.
        assertEquals(Arrays.asList("A", "0", "B", "2", "\u3131", "3", "\u3132", "4", "\u3134", "5", "\u314e", "6"),
                AppList.mCharList);
        // mItemListIndex maps list position 2 to banana's package.
        assertEquals("com.t.banana", AppList.mItemListIndex.get(2));
    }
}
