/*
 * Shows a fixed privacy policy as a list of collapsible question-and-answer sections. buildItems
 * inflates one row per entry of items into layoutItems and gives each row's question header a tap
 * handler. Opening a row calls closeOthers, which collapses every other row, so taps never leave
 * more than one answer open. The back button, the start button and the system Back key all just
 * finish the screen.
 */
package pro.taldavik.app

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import pro.taldavik.app.databinding.ActivityPrivacyPolicyBinding

class PrivacyPolicyActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrivacyPolicyBinding

    /**
     * One section: the header text and its body text.
     */
    data class PolicyItem(val question: String, val answer: String)

    /**
     * Sections appear in the order of this list, and the \n\n inside an answer shows as a blank
     * line between paragraphs.
     */
    private val items = listOf(
        PolicyItem(
            question = "What information do we collect?",
            answer = "TaldaVik does not require an account, email address, or any personal details to use the service.\n\nThe only data you submit is the TikTok link, which is used solely to retrieve the download links. It is processed by our servers and by a third-party media retrieval service, and it is not stored by us after processing. Our servers may keep standard technical logs (such as IP address and request time) for security and troubleshooting."
        ),
        PolicyItem(
            question = "Advertising",
            answer = "TaldaVik shows ads provided by Google AdMob. To show and measure ads, AdMob may collect and use your device's advertising ID, IP address, and similar device and usage information, including for personalized ads where permitted by law and by your choices.\n\nYou can reset your advertising ID or opt out of personalized ads in your Android settings (Settings > Privacy > Ads). Users in the European Economic Area, the United Kingdom, and Switzerland are asked for consent when they open the app, and can change their choice at any time from Ad privacy settings in the About screen.\n\nFor more information, see Google's policy at policies.google.com/technologies/partner-sites."
        ),
        PolicyItem(
            question = "Cookies and identifiers",
            answer = "TaldaVik does not use its own tracking or analytics cookies. Google AdMob may use cookies or device identifiers, such as the advertising ID, to serve and measure ads."
        ),
        PolicyItem(
            question = "Do we share your data with third parties?",
            answer = "We do not sell your personal data. Google AdMob receives the device information described above in order to show ads. The TikTok link you submit is processed by a third-party media retrieval service only to obtain the download links, and is never shared with advertisers."
        ),
        PolicyItem(
            question = "How do we handle downloaded content?",
            answer = "TaldaVik acts as a proxy to stream downloaded files directly to your device. We do not store, cache, or keep any downloaded videos or audio files on our servers. All content is streamed in real-time and immediately discarded after delivery."
        ),
        PolicyItem(
            question = "Children's privacy",
            answer = "TaldaVik is intended for users aged 18 and over and is not directed at children. We do not knowingly collect any information from children. If you believe a child has used our service, please contact us and we will take appropriate action."
        ),
        PolicyItem(
            question = "Security",
            answer = "TaldaVik uses HTTPS encryption for all communications between your device and our servers. We do not create user accounts or store personal profiles, which limits the personal information at risk in the event of a security incident."
        ),
        PolicyItem(
            question = "Changes to this policy",
            answer = "We may update this Privacy Policy from time to time. Any changes will be posted on this page with an updated date. We encourage you to review this policy periodically. Continued use of TaldaVik after changes constitutes acceptance of the updated policy."
        ),
        PolicyItem(
            question = "Contact us",
            answer = "If you have any questions about this Privacy Policy or how TaldaVik handles data, please contact us at support@app-site.example"
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrivacyPolicyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both buttons only finish, returning to whatever screen opened this one.
        binding.btnBack.setOnClickListener { finish() }
        binding.btnStart.setOnClickListener { finish() }

        // Runs after binding is set, since the rows are added to binding.layoutItems.
        buildItems()
    }

    private fun buildItems() {
        // Passing the parent with attachToRoot false lets the row's layout params be resolved
        // against it, while inflate returns the row itself, which is added below.
        items.forEach { item ->
            val v = layoutInflater.inflate(
                R.layout.item_privacy_section,
                binding.layoutItems,
                false
            )

            // Views are looked up inside this row only, so each handler below captures its own
            // row's views.
            val tvQuestion = v.findViewById<TextView>(R.id.tvQuestion)
            val tvAnswer   = v.findViewById<TextView>(R.id.tvAnswer)
            val tvChevron  = v.findViewById<TextView>(R.id.tvChevron)
            val divider    = v.findViewById<View>(R.id.divider)
            val layoutQ    = v.findViewById<LinearLayout>(R.id.layoutQuestion)

            // The answer text is set even while hidden, so opening only toggles visibility.
            tvQuestion.text = item.question
            tvAnswer.text   = item.answer

            // A tap opens the section while its answer is hidden (closeOthers hides it too) and
            // closes it otherwise.
            layoutQ.setOnClickListener {
                // Anything but VISIBLE, including INVISIBLE, counts as closed.
                val opening = tvAnswer.visibility != View.VISIBLE
                if (opening) {
                    tvAnswer.visibility = View.VISIBLE
                    divider.visibility  = View.VISIBLE
                    // Rotation, text color and background mark the open chevron. The else branch
                    // and closeOthers restore the same three values, so a change to one must be
                    // made in all three places.
                    tvChevron.rotation  = 180f
                    tvChevron.setTextColor(getColor(R.color.accent))
                    tvChevron.setBackgroundResource(R.drawable.bg_accent_badge)
                    // Runs after this row is opened; the row itself is skipped, so its new state
                    // is kept.
                    closeOthers(v)
                } else {
                    tvAnswer.visibility = View.GONE
                    divider.visibility  = View.GONE
                    tvChevron.rotation  = 0f
                    tvChevron.setTextColor(getColor(R.color.muted))
                    tvChevron.setBackgroundResource(R.drawable.bg_input)
                }
            }

            // Children are added in list order, the same order closeOthers walks.
            binding.layoutItems.addView(v)
        }
    }

    /**
     * Walks every child of layoutItems and resets all but except, matched by reference, to the
     * closed look. For example, with the 9 sections, opening the fourth skips child 3 and
     * collapses the other 8, even those already closed. The ?. calls let a child lacking one of
     * these ids be passed over without a crash.
     */
    private fun closeOthers(except: View) {
        for (i in 0 until binding.layoutItems.childCount) {
            val child = binding.layoutItems.getChildAt(i)
            if (child == except) continue
            child.findViewById<TextView>(R.id.tvAnswer)?.visibility = View.GONE
            child.findViewById<View>(R.id.divider)?.visibility       = View.GONE
            child.findViewById<TextView>(R.id.tvChevron)?.apply {
                rotation = 0f
                setTextColor(getColor(R.color.muted))
                setBackgroundResource(R.drawable.bg_input)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
