package com.obriro.smartlock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the splash, which goes to the wizard; LockScreenTest follows it to the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void newInstallOpensTheWizard() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // Looper time for the splash delay; with the state reset as on a new install, the splash
        // starts SetupWizard1.
        idleFor(800);
        assertEquals(SetupWizard1.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
