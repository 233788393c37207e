/*
 * Drives the about screen under Robolectric. Each row is tapped and the intent it started is read
 * back. A second test checks the toast shown when no app can handle a row, and a third checks that
 * the ad privacy row stays hidden until a main screen has run once. Each tap pops the shadow's
 * next started intent, so taps are checked one at a time in order.
 */
package pro.taldavik.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * setup runs create through resume, so click listeners set up by then are already live.
     */
    private fun about() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /**
     * Returns the intent started by this click, or null when the click started none, as with the
     * back button.
     */
    private fun AboutActivity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun rowsOpenPagesEmailAndPrivacy() {
        val about = about()
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.tvVersion).text.toString())

        val studio = about.tap(R.id.rowWebeetech)!!
        assertEquals(Intent.ACTION_VIEW, studio.action)
        assertEquals("https://www.studio-site.example", studio.dataString)
        assertEquals("https://www.app-site.example", about.tap(R.id.rowWebsite)?.dataString)

        val chooser = about.tap(R.id.rowSupportTaldavik)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Email rows go through a chooser, and the actual send intent travels in its EXTRA_INTENT.
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.dataString)
        assertArrayEquals(arrayOf("support@app-site.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("TaldaVik Support", email.getStringExtra(Intent.EXTRA_SUBJECT))
        val studioEmail = about.tap(R.id.rowSupportWebeetech)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertArrayEquals(arrayOf("support@studio-site.example"), studioEmail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        assertEquals(PrivacyPolicyActivity::class.java.name, about.tap(R.id.rowPrivacy)?.component?.className)
        about.tap(R.id.btnBack)
        assertTrue(about.isFinishing)
    }

    @Test
    fun withNoAppToHandleThemRowsToast() {
        // With activity checking on, starting an intent that no installed activity matches fails,
        // and the test expects a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val about = about()
        about.tap(R.id.rowWebsite)
        assertEquals("Could not open browser", ShadowToast.getTextOfLatestToast())
        about.tap(R.id.rowSupportWebeetech)
        assertEquals("No email app found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adPrivacyRowShowsOnlyOnceConsentIsGathered() {
        val before = about()
        assertEquals(View.GONE, before.findViewById<View>(R.id.rowAdPrivacy).visibility)
        assertEquals(View.GONE, before.findViewById<View>(R.id.dividerAdPrivacy).visibility)

        // Setting up the main screen runs the consent update, which is stored in preferences. The
        // about screen built next reads that stored result to decide whether the row is visible.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val after = about()
        assertEquals(View.VISIBLE, after.findViewById<View>(R.id.rowAdPrivacy).visibility)
        assertEquals(View.VISIBLE, after.findViewById<View>(R.id.dividerAdPrivacy).visibility)
        assertTrue(after.findViewById<View>(R.id.rowAdPrivacy).hasOnClickListeners())
    }
}
