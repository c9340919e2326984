/*
 * Switches the app to a locale: as the process default, and through a configuration context for
 * resources.
 */
package com.renvator.evv.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleUtils {

    /**
     * Makes [locale] the default and returns a context whose resources resolve in it.
     */
    fun setLocale(context: Context, locale: Locale): Context? {
        // This is process-wide, so all later default-locale formatting uses it too.
        Locale.setDefault(locale)
        return context.createConfigurationContext(getLocaleConfig(context, locale))
    }

    /**
     * A copy of the context's configuration with [locale] set.
     */
    fun getLocaleConfig(context: Context, locale: Locale): Configuration {
        // Copied so that the context's own configuration stays unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return configuration
    }
}
