package com.obriro.smartlock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher opens the splash, which goes to the wizard or to the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        idleFor(800);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void newInstallOpensTheWizard() {
        assertEquals(SetupWizard1.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void completedSetupOpensTheChosenLockTitledWithTheAppName() {
        prefs().putValue("setupwizard_complete", true);
        prefs().putValue("lock_type", 2);
        enableAccessibility();
        assertEquals(PatternActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(context.getString(R.string.app_name), ApplicationClass.mTopAppPackageName);
    }
}
