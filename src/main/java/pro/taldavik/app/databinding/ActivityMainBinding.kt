/*
 * Gives the main screen typed handles on its views, each looked up once from the root that inflate
 * builds with no parent. The fields group into the link input with its button, the error line and
 * the progress row, the result card with its cover, text, stats and format buttons, and the two
 * text links and the banner slot.
 */
package pro.taldavik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import pro.taldavik.app.R

/** View binding of activity_main.xml, written by hand: no binding generator runs in this build. */
class ActivityMainBinding private constructor(val root: View) {
    val etUrl: EditText = root.findViewById(R.id.etUrl)
    val btnDownload: Button = root.findViewById(R.id.btnDownload)
    val tvError: TextView = root.findViewById(R.id.tvError)
    val layoutProgress: LinearLayout = root.findViewById(R.id.layoutProgress)
    val tvProgressLabel: TextView = root.findViewById(R.id.tvProgressLabel)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val tvProgressPct: TextView = root.findViewById(R.id.tvProgressPct)
    val layoutFeatures: LinearLayout = root.findViewById(R.id.layoutFeatures)
    val cardResult: LinearLayout = root.findViewById(R.id.cardResult)
    val ivCover: ImageView = root.findViewById(R.id.ivCover)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvAuthor: TextView = root.findViewById(R.id.tvAuthor)
    /**
     * MainActivityTest reads each child here as a TextView, in the order views, likes, duration.
     */
    val layoutStats: LinearLayout = root.findViewById(R.id.layoutStats)
    /**
     * Each child is a row holding a tvName label, and a click on the row starts that format's
     * download.
     */
    val layoutButtons: LinearLayout = root.findViewById(R.id.layoutButtons)
    val tvPrivacy: TextView = root.findViewById(R.id.tvPrivacy)
    val tvAbout: TextView = root.findViewById(R.id.tvAbout)
    /**
     * MainActivityTest expects exactly one AdView child here once consent has been gathered.
     */
    val bannerContainer: FrameLayout = root.findViewById(R.id.bannerContainer)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
