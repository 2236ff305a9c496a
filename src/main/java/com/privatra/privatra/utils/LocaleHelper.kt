package com.privatra.privatra.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object LocaleHelper {
    /**
     * Applies the language to the context's own resources and returns a context built on it.
     * A null or blank language means the device's language.
     */
    fun setLocale(context: Context, language: String?): Context {
        val locale =
            if (language.isNullOrBlank()) Resources.getSystem().configuration.locales[0]
            else Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        // The activity calls this from composition with itself, whose resources must follow too;
        // only the returned context would otherwise see the language.
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }

    fun getCurrentLocale(context: Context): Locale = context.resources.configuration.locales[0]
}
