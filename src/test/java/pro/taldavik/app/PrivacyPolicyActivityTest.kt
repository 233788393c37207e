/*
 * Checks that the privacy screen's nine sections behave as an accordion: opening one closes the
 * rest, and tapping an open one closes it. Also checks that both the back and the start button
 * finish the activity.
 */
package pro.taldavik.app

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyActivityTest {

    private fun policy() = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()

    @Test
    fun openingASectionClosesTheOthers() {
        val items = policy().findViewById<android.widget.LinearLayout>(R.id.layoutItems)
        assertEquals(9, items.childCount)
        val sections = (0 until 9).map { items.getChildAt(it) }
        // Taps land on each section's question row; open() lists the indices whose answer is
        // visible.
        fun tap(i: Int) = sections[i].findViewById<View>(R.id.layoutQuestion).performClick()
        fun open() = sections.indices.filter { sections[it].findViewById<View>(R.id.tvAnswer).visibility == View.VISIBLE }

        tap(0)
        assertEquals(listOf(0), open())
        val chevron = sections[0].findViewById<TextView>(R.id.tvChevron)
        // An open section shows its chevron turned to 180 degrees in the accent colour, with its
        // divider visible.
        assertEquals(180f, chevron.rotation)
        assertEquals(chevron.context.getColor(R.color.accent), chevron.currentTextColor)
        assertEquals(View.VISIBLE, sections[0].findViewById<View>(R.id.divider).visibility)

        tap(4)
        assertEquals(listOf(4), open())
        // Opening section 4 turns section 0's chevron back to 0 degrees.
        assertEquals(0f, chevron.rotation)
        tap(0)
        assertEquals(listOf(0), open())
        // A second tap on the open section closes it and leaves every section closed.
        tap(0)
        assertEquals(emptyList<Int>(), open())
    }

    @Test
    fun bothButtonsCloseTheScreen() {
        for (id in listOf(R.id.btnBack, R.id.btnStart)) {
            val policy = policy()
            policy.findViewById<View>(id).performClick()
            assertTrue(policy.isFinishing)
        }
    }
}
