/*
 * Drives BaseActivity's back-press handling under Robolectric through a subclass whose doExit
 * override only counts calls, so the test JVM keeps running and each test can assert how many
 * exits happened. One test presses back twice in a row and expects the click_back_again toast
 * first and then exactly one exit. The other waits 1.1 s between presses and expects two hint
 * toasts, no exit and an activity that is not finishing.
 */
package com.melnera.suw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A8: back pressed twice within a second exits; once shows click_back_again. */
@RunWith(RobolectricTestRunner.class)
public class BackPressTest {

    /** BaseActivity whose exit is recorded instead of ending the JVM (System.exit). */
    public static class ExitRecordingActivity extends BaseActivity {
        /**
         * Number of doExit calls on this instance; zero for each newly built activity.
         */
        int exits;

        @Override
        protected void doExit() {
            exits++;
        }
    }

    @Test
    public void secondPressWithinASecondExits() {
        ExitRecordingActivity activity = Robolectric.buildActivity(ExitRecordingActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(0, activity.exits);
        assertEquals(activity.getString(R.string.click_back_again), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertEquals(1, activity.exits);
    }

    @Test
    public void pressesMoreThanASecondApartOnlyHint() throws Exception {
        ExitRecordingActivity activity = Robolectric.buildActivity(ExitRecordingActivity.class).setup().get();
        activity.onBackPressed();
        // Sleeping past one second makes the second press count as a new first press, so it shows
        // the hint again instead of exiting.
        Thread.sleep(1100);
        activity.onBackPressed();
        assertEquals(0, activity.exits);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }
}
