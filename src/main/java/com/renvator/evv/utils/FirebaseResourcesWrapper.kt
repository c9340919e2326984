/*
 * Wraps the base Resources, built from its assets, metrics and configuration. getString returns
 * CustomFirebaseProvider's value for the google_app_id entry.
 */
package com.renvator.evv.utils

import android.content.res.Resources

/**
 * The application's resources, except that the Firebase app id (google_app_id) is the one that
 * CustomFirebaseProvider loaded for the selected environment.
 */
@Suppress("DEPRECATION")
class FirebaseResourcesWrapper(base: Resources) :
    Resources(base.assets, base.displayMetrics, base.configuration) {

    override fun getString(id: Int): String {
        // An empty appID means none was loaded, so the packaged value is returned.
        if (CustomFirebaseProvider.appID.isNotEmpty() && getResourceEntryName(id) == "google_app_id") {
            return CustomFirebaseProvider.appID
        }
        return super.getString(id)
    }
}
