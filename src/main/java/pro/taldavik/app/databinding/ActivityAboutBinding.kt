/*
 * Gives the about screen typed handles on its views: inflate builds the layout with no parent, and
 * the constructor looks each id up once in that root, so callers use fields instead of repeated
 * lookups.
 */
package pro.taldavik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import pro.taldavik.app.R

/** View binding of activity_about.xml, written by hand: no binding generator runs in this build. */
class ActivityAboutBinding private constructor(val root: View) {
    val btnBack: View = root.findViewById(R.id.btnBack)
    val tvVersion: TextView = root.findViewById(R.id.tvVersion)
    val rowWebeetech: View = root.findViewById(R.id.rowWebeetech)
    val rowWebsite: View = root.findViewById(R.id.rowWebsite)
    val rowSupportTaldavik: View = root.findViewById(R.id.rowSupportTaldavik)
    val rowSupportWebeetech: View = root.findViewById(R.id.rowSupportWebeetech)
    val rowPrivacy: View = root.findViewById(R.id.rowPrivacy)
    /**
     * The divider and the ad privacy row below it are shown or hidden together; AboutActivityTest
     * expects both gone before consent and both visible after.
     */
    val dividerAdPrivacy: View = root.findViewById(R.id.dividerAdPrivacy)
    val rowAdPrivacy: View = root.findViewById(R.id.rowAdPrivacy)

    companion object {
        // The root comes back attached to no parent and shows only once an activity makes it its
        // content.
        fun inflate(inflater: LayoutInflater) =
            ActivityAboutBinding(inflater.inflate(R.layout.activity_about, null, false))
    }
}
