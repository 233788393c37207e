/*
 * Runs the ad flow for one activity. start asks the User Messaging Platform for a consent update
 * and shows its form if needed. Once ads may be requested, it initializes the ads SDK a single
 * time, loads a banner into the given container and caches one interstitial. onDownloadStarted
 * then uses counters kept in shared preferences to decide whether to show that cached
 * interstitial, and refills the cache after each show. The host forwards resume, pause and destroy
 * so the banner follows its lifecycle.
 */
package pro.taldavik.app

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

class AdManager(private val activity: Activity) {

    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(activity)
    /**
     * Guards initializeAds, which three paths in start can reach: both callbacks and the direct
     * check.
     */
    private val adsInitialized = AtomicBoolean(false)
    private var bannerContainer: FrameLayout? = null

    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var isLoadingInterstitial = false
    private val prefs = activity.getSharedPreferences("taldavik_ads", android.content.Context.MODE_PRIVATE)

    /**
     * An interstitial is considered only on every third download, and no sooner than one minute
     * after the last one shown.
     */
    private val showEveryNDownloads = 3
    private val minIntervalMs = 60_000L

    fun start(container: FrameLayout) {
        bannerContainer = container

        val params = ConsentRequestParameters.Builder().build()

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    if (consentInformation.canRequestAds()) {
                        initializeAds()
                    }
                }
            },
            {
                if (consentInformation.canRequestAds()) {
                    initializeAds()
                }
            }
        )

        // Covers consent granted in an earlier session, so ads can start before the update above
        // returns.
        if (consentInformation.canRequestAds()) {
            initializeAds()
        }
    }

    private fun initializeAds() {
        if (adsInitialized.getAndSet(true)) return

        // Initialization runs off the main thread, and its completion hops back to the UI thread
        // because the banner view is created and added there.
        Thread {
            MobileAds.initialize(activity) {
                activity.runOnUiThread {
                    loadBanner()
                    loadInterstitial()
                }
            }
        }.start()
    }

    private fun loadBanner() {
        val container = bannerContainer ?: return

        val adView = AdView(activity)
        adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
        adView.setAdSize(adaptiveBannerSize(container))
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                container.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                container.visibility = View.GONE
            }
        }

        container.removeAllViews()
        container.addView(adView)

        this.adView = adView
        adView.loadAd(AdRequest.Builder().build())
    }

    private fun adaptiveBannerSize(container: FrameLayout): AdSize {
        val displayMetrics = activity.resources.displayMetrics
        val measuredWidth = container.width.toFloat()
        // A container not yet laid out reports width 0, so the full screen width is used; for
        // example, 1080 px at density 2.625 gives a 411 dp banner.
        val adWidthPixels = if (measuredWidth <= 0) {
            displayMetrics.widthPixels.toFloat()
        } else {
            measuredWidth
        }
        val adWidth = (adWidthPixels / displayMetrics.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    private fun loadInterstitial() {
        // Keeps at most one load in flight and one ad cached; the flag is cleared on both load
        // outcomes, so a failure allows a later retry.
        if (isLoadingInterstitial || interstitialAd != null || !consentInformation.canRequestAds()) return

        isLoadingInterstitial = true
        InterstitialAd.load(
            activity,
            "YOUR_INTERSTITIAL_AD_UNIT_ID",
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    isLoadingInterstitial = false
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    isLoadingInterstitial = false
                }
            }
        )
    }

    fun onDownloadStarted() {
        // The count is persisted and raised on every call, even before ads are initialized. With N
        // = 3, counts 1 and 2 return below and count 3 goes on.
        val count = prefs.getInt("download_count", 0) + 1
        prefs.edit().putInt("download_count", count).apply()

        if (count % showEveryNDownloads != 0) return

        val now = System.currentTimeMillis()
        val lastShown = prefs.getLong("last_interstitial", 0L)
        // The last-shown time is stored as well, so the one-minute gap holds across restarts; its
        // default of 0 lets the first show through.
        if (now - lastShown < minIntervalMs) return

        val ad = interstitialAd
        // With nothing cached, this chance is skipped and a load begins; the next chance comes at
        // count 6.
        if (ad == null) {
            loadInterstitial()
            return
        }

        // Either way the shown ad is dropped and a fresh one is requested, so each cached ad is
        // shown at most once.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                loadInterstitial()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                interstitialAd = null
                loadInterstitial()
            }
        }

        // The time is recorded before show, so a failed show also starts the one-minute gap.
        prefs.edit().putLong("last_interstitial", now).apply()
        ad.show(activity)
    }

    /**
     * Reads the status the consent information currently holds, without requesting an update.
     */
    fun isPrivacyOptionsRequired(): Boolean {
        return consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    fun showPrivacyOptionsForm(onDismissed: () -> Unit = {}) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {
            onDismissed()
        }
    }

    fun resume() {
        adView?.resume()
    }

    fun pause() {
        adView?.pause()
    }

    /**
     * Releases the banner and drops both ad references; the container reference is kept.
     */
    fun destroy() {
        adView?.destroy()
        adView = null
        interstitialAd = null
    }
}
