/*
 * Builds the About screen. It shows the installed version and sends taps on each row to a browser,
 * an email app or the privacy policy screen. Only when the consent SDK reports that privacy
 * options are required does it reveal an extra row that reopens the ad consent form. Each outside
 * launch is wrapped so that a device with no matching app gets a short toast instead of a crash.
 */
package pro.taldavik.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import pro.taldavik.app.databinding.ActivityAboutBinding

class AboutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAboutBinding

    private lateinit var adManager: AdManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If the package lookup throws, a fixed version string is shown instead.
        try {
            val version = packageManager.getPackageInfo(packageName, 0).versionName
            binding.tvVersion.text = "Version $version"
        } catch (e: Exception) {
            binding.tvVersion.text = "Version 1.0.0"
        }

        binding.btnBack.setOnClickListener { finish() }

        binding.rowWebeetech.setOnClickListener {
            openUrl("https://www.studio-site.example")
        }

        binding.rowWebsite.setOnClickListener {
            openUrl("https://www.app-site.example")
        }

        binding.rowSupportTaldavik.setOnClickListener {
            sendEmail("support@app-site.example", "TaldaVik Support")
        }

        binding.rowSupportWebeetech.setOnClickListener {
            sendEmail("support@studio-site.example", "Studio Support")
        }

        binding.rowPrivacy.setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        // The AdManager here is never started, so no ads load on this screen; it is used only to
        // read the privacy-options status and to show its form.
        adManager = AdManager(this)
        if (adManager.isPrivacyOptionsRequired()) {
            binding.dividerAdPrivacy.visibility = View.VISIBLE
            binding.rowAdPrivacy.visibility = View.VISIBLE
            binding.rowAdPrivacy.setOnClickListener {
                adManager.showPrivacyOptionsForm()
            }
        }
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "Could not open browser", Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendEmail(email: String, subject: String) {
        try {
            // SENDTO with a bare mailto: URI limits the handlers to email apps, and the address
            // goes in EXTRA_EMAIL as an array, the form that extra takes.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            startActivity(Intent.createChooser(intent, "Send Email"))
        } catch (e: Exception) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
