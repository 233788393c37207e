/*
 * Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: only the members that AdManager
 * calls. No network and no real ads: initialisation completes at once, and a banner is a solid
 * strip that reports itself loaded.
 */
package com.google.android.gms.ads

import android.content.Context
import android.view.View

open class AdError

class LoadAdError : AdError()

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A width and height in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

object MobileAds {
    fun initialize(context: Context, onInitializationComplete: () -> Unit) = onInitializationComplete()
}

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var size = AdSize(0, 0)

    fun setAdSize(adSize: AdSize) {
        size = adSize
        requestLayout()
    }

    fun loadAd(request: AdRequest) {
        setBackgroundColor(0xFF607D8B.toInt())
        adListener?.onAdLoaded()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension((size.width * density).toInt(), (size.height * density).toInt())
    }

    fun resume() {}
    fun pause() {}
    fun destroy() {}
}
