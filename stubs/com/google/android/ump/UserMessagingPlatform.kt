/*
 * Stand-in for Google's User Messaging Platform (consent) SDK, which is not rebuilt here: only the
 * members that AdManager calls. The consent update always succeeds and is kept in the app's
 * SharedPreferences; from then on ads can be requested and privacy options are REQUIRED. The forms
 * show nothing and call their listener back at once.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor(context: Context) {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    private val prefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE)

    val privacyOptionsRequirementStatus
        get() = if (canRequestAds()) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.UNKNOWN

    fun canRequestAds() = prefs.getBoolean("consent_gathered", false)

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        prefs.edit().putBoolean("consent_gathered", true).apply()
        onSuccess()
    }
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: () -> Unit) = onDismissed()

    fun showPrivacyOptionsForm(activity: Activity, onDismissed: () -> Unit) = onDismissed()
}
