/*
 * Pins the splash delay with the main looper's virtual clock. Nothing is started at 1999 ms. At
 * 2000 ms the main screen is opened and the splash finishes. A splash destroyed before the delay
 * starts nothing once the time has passed.
 */
package pro.taldavik.app

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun opensMainAfterTwoSecondsAndFinishes() {
        // Only create runs, so the delayed start must already be scheduled by then.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        // The last millisecond reaches the 2000 ms mark and runs the posted start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun leavingDuringTheSplashOpensNothingLater() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        // Destroying the splash before the delay must drop the pending start, since nothing may
        // open afterwards.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
