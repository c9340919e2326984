/*
 * Sets up the whole app. It applies the stored locale at start and after each configuration
 * change, and wraps the framework Resources once. It also exposes the application context through
 * its companion and decides when PinActivity must be shown. A process-level observer marks when
 * the app leaves the foreground, and activity callbacks record the latest lifecycle event. On each
 * activity start, onActivityStarted combines both with the stored PIN settings to choose whether
 * to lock, then clears the background mark.
 */
package com.renvator.evv.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.renvator.evv.activities.BaseActivity
import com.renvator.evv.activities.PinActivity
import com.renvator.evv.managers.Settings

import java.util.Locale

class App : Application() {
      private var firebaseResources: FirebaseResourcesWrapper? = null
      private val appLifecycleListener: AppLifecycleListener

  companion object {
      private var appContext: Context? = null

      /**
       * Throws NullPointerException if called before onCreate has stored the application context.
       */
      fun context(): Context {
          return appContext!!
      }
			/**
			 * When something sets this to false, the next activity start skips the PIN check;
			 * onActivityStarted then sets it back to true.
			 */
			var entryFromDifferentTask = true
  }


      init {
            appLifecycleListener = AppLifecycleListener()
      }



      override fun onCreate() {
            super.onCreate()
            applyLanguage()
            appContext = applicationContext
            registerActivityLifecycleCallbacks(InternalActivityLifecycleCallbacks())
            ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleListener)
      }

      override fun getResources(): Resources {
            // Created lazily on the first call, and every later call returns the same wrapper
            // instance.
            if (firebaseResources == null) {
                  firebaseResources = FirebaseResourcesWrapper(super.getResources())
            }
            return firebaseResources as Resources
      }

      private fun showPinActivity(context: Context?) {
            // Records in settings that the PIN screen is shown before starting it.
            Settings.shared(this).pinScreenIsVisible = true
            context!!.startActivity(Intent(context, PinActivity::class.java))
      }


      private fun applyLanguage() {
            val locale = Settings.shared(this).locale

						// With no stored locale, nothing is changed.
						locale?.let{
									LocaleUtils.getLocaleConfig(applicationContext, it)
							applicationContext.resources.configuration.setLocale(it)

						}

      }

			/**
			 * Applies the locale at once and stores it as both the current and the preferred
			 * locale, so applyLanguage sets it again on later configuration changes.
			 */
			fun switchLanguage(locale: Locale) {
					LocaleUtils.setLocale(applicationContext, locale)
					applicationContext.resources.configuration.setLocale(locale)
					Settings.shared(this).locale = locale
					Settings.shared(this).preferredLocale = locale
			}

			override fun onConfigurationChanged(newConfig: Configuration) {
					super.onConfigurationChanged(newConfig)
					applyLanguage()
			}

			enum class LifecycleCallback {
                  ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP
            }

            class AppLifecycleListener : LifecycleEventObserver {
                  /**
                   * Set when the process lifecycle reaches ON_STOP, which means the whole app has
                   * left the foreground. Cleared on every activity start.
                   */
                  var isAppMovedToBackground: Boolean = false

                  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event == Lifecycle.Event.ON_STOP) {
                              isAppMovedToBackground = true
                        }
                  }
            }

            private inner class InternalActivityLifecycleCallbacks : ActivityLifecycleCallbacks {
                  /**
                   * An activity is always created before it starts, so onActivityCreated sets this
                   * before onActivityStarted reads it.
                   */
                  private lateinit var latestLifecycleCallback : LifecycleCallback

                  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                        latestLifecycleCallback = LifecycleCallback.ON_CREATE
                  }

                  override fun onActivityResumed(activity: Activity) {
                        latestLifecycleCallback = LifecycleCallback.ON_RESUME
                  }

                  override fun onActivityPaused(activity: Activity) {
                        latestLifecycleCallback = LifecycleCallback.ON_PAUSE
                  }

                  override fun onActivityStarted(activity: Activity) {

                        // The PIN check runs only for a BaseActivity whose shouldLock() returns
                        // true, and only while entryFromDifferentTask is set.
                        if (shouldLock(activity) && entryFromDifferentTask) {

                              val isFromEntry = activity.intent.getBooleanExtra("start-from-entry-activity", false)
                              val pinCode = Settings.shared(this@App).pin
                              val pinRecentlyCreated = Settings.shared(this@App).pinRecentlyCreated
                              val pinCodeIsSet = !TextUtils.isEmpty(pinCode)

                              if (pinCodeIsSet) {
                                    // True only when the last recorded callback was a stop.
                                    // Example: A stops and restarts, so this is true. When A opens
                                    // B, the order is A pause, B create, B start, so this is
                                    // false.
                                    val resumedStateExists = latestLifecycleCallback == LifecycleCallback.ON_STOP
                                    // The cast holds because shouldLock returns false for anything
                                    // that is not a BaseActivity.
                                    val hasFocus = (activity as BaseActivity).hasWindowFocus

                                    // A newly created PIN skips one lock and clears its flag.
                                    // Otherwise the PIN screen shows when the start came from the
                                    // entry activity, follows a stop while the window has focus,
                                    // or follows the app going to the background.
                                    if (pinRecentlyCreated) {
                                          Settings.shared(this@App).pinRecentlyCreated = false
                                    } else if (isFromEntry || (resumedStateExists && hasFocus) || appLifecycleListener.isAppMovedToBackground) {
                                          showPinActivity(activity)
                                    }
                              }

                              // Clears the extra so later starts of the same activity are not
                              // treated as coming from the entry activity.
                              if (isFromEntry) {
                                    activity.intent.putExtra("start-from-entry-activity", false)
                              }
                        }
                        // Runs on every start, lockable or not, so one background period leads to
                        // at most one prompt.
                        appLifecycleListener.isAppMovedToBackground = false
                        latestLifecycleCallback = LifecycleCallback.ON_START
												entryFromDifferentTask = true
                  }

                  override fun onActivityStopped(activity: Activity) {
                        latestLifecycleCallback = LifecycleCallback.ON_STOP
                  }

                  private fun shouldLock(activity: Activity): Boolean {
                        if (activity !is BaseActivity)
                              return false

                        return activity.shouldLock()
                  }

                  override fun onActivityDestroyed(activity: Activity) {}

                  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            }
}
