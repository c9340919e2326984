/*
 * Forwards screens and FAEvent objects to Firebase Analytics through one shared instance. create
 * must run before default is read, because reading the lateinit default earlier throws.
 */
package com.renvator.evv.managers.gatracking

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

class GATracker private constructor(context: Context) {

	private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

	fun enterScreen(fragment: Fragment) {
		// Skipped while the fragment has no activity; the screen is named after the fragment's
		// simple class name.
		fragment.activity?.let {
			analytics.setCurrentScreen(it, fragment.javaClass.simpleName, null)
		}
	}

	fun send(event: FAEvent) {
		// The name and bundle go to logEvent as given, including a null bundle.
		analytics.logEvent(event.event, event.data)
	}

	companion object {
		lateinit var default: GATracker
			private set

		@Suppress("deprecation")
		private fun getAppVersion(context: Context): String {
			val pInfo: PackageInfo = try {
				context.packageManager.getPackageInfo(context.packageName, 0)
			} catch (e: PackageManager.NameNotFoundException) {
				throw AssertionError(e)
			}

			return String.format(Locale.US, "%s.%d", pInfo.versionName, PackageInfoCompat.getLongVersionCode(pInfo))
		}

		fun create(context: Context) {
			default = GATracker(context)
		}
	}
}
