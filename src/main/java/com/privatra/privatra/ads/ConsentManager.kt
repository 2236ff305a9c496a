package com.privatra.privatra.ads

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Asks Google's User Messaging Platform whether ad consent is needed, and shows its form only
 * where the user's region requires it.
 */
object ConsentManager {
    private const val TAG = "ConsentManager"

    fun requestConsentInfoUpdate(activity: Activity) {
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) Log.w(TAG, "Consent form failed: ${formError.message}")
                }
            },
            { requestError -> Log.w(TAG, "Consent info update failed: ${requestError.message}") }
        )
    }
}
