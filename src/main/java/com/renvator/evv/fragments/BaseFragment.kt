/*
 * A shared base fragment for the app's screens, offering progress, message and option dialogs,
 * navigation through an enclosing route fragment, and observers that turn view model events into
 * dialogs or pops. Dialog text may be given as a String or a string resource id; ids are resolved
 * after setting the locale from Settings on the activity's configuration. The isStopped flag is
 * set in onStart and onStop and read live by CommonDialogs through the getter object. onResume
 * caches the locale, applies it to the application configuration, resumes dialogs and reports the
 * screen to GATracker unless a subclass turns that off.
 */
package com.renvator.evv.fragments

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.renvator.evv.R
import com.renvator.evv.activities.LoginActivity
import com.renvator.evv.extensions.shouldDisplay
import com.renvator.evv.fragments.route.BaseRouteFragment
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.utils.CommonDialogs
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.BaseViewModel
import com.renvator.evv.viewmodels.BaseVisitViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

import java.util.Locale

@Suppress("unused")
open class BaseFragment: androidx.fragment.app.Fragment() {
  /**
   * Elvis binds tighter than ||, so this is true when there is no activity, when the activity is
   * destroyed, or when the view is gone.
   */
  fun isDestroyed(): Boolean = activity?.isDestroyed ?: true || view == null

  // Fragment's own getFragmentManager() is final, so the getter is a separate object.
  private val dialogs = CommonDialogs(object : CommonDialogs.FragmentManagerGetter {
    // Both getters are read on each access, so CommonDialogs always sees the current fragment
    // manager and stop state rather than values captured at construction.
    override val fragmentManager: FragmentManager? get() = this@BaseFragment.fragmentManager
    override val isStopped: Boolean get() = this@BaseFragment.isStopped
  })
  var isStopped = false
  /**
   * Read from Settings only on the first onResume and reused on every later resume of this
   * instance.
   */
  private var locale: Locale? = null
  private var screenName = ""

  /**
   * Subclasses return false to skip GATracker.enterScreen in onResume.
   */
  protected open fun isEnableGoogleAnalytics() = true

  /**
   * Hides the support action bar if there is one, then lets content draw behind the system bars
   * and hides the status bar. The window comes from requireActivity, so this throws if the
   * fragment is not attached.
   */
  open fun hideActionBar(activity: AppCompatActivity) {
    if(activity.supportActionBar != null) {
      activity.supportActionBar?.hide()
    }

    WindowCompat.setDecorFitsSystemWindows(requireActivity().window, false)
    WindowInsetsControllerCompat(requireActivity().window, requireActivity().window.decorView)
        .hide(WindowInsetsCompat.Type.statusBars())
  }

  fun showProgress(message: String) {
    dialogs.showProgress(message = message)
  }
  fun showProgress(message: String, title: String) {
    dialogs.showProgress(message = message, title = title)
  }
  fun hideProgress() {
    dialogs.hideProgress()
  }
  fun showMessage(message: String, title: String? = null) {
    dialogs.showMessage(message = message, title = title)
  }


  /**
   * message and title may each be a String or a string resource id, resolved by
   * generateMessageStringValues; the button runs action.
   */
  fun showDialogNeutral(message: Any, title: Any? = "", cancelable: Boolean = true,
      @StringRes actionText: Int? = R.string.action_ok, action: () -> Unit) {

    val (titleValue, messageValue) = generateMessageStringValues(title, message)


    MessageBox.show(requireActivity(), message = messageValue, title = titleValue,
        positiveTextId = actionText, positiveOnClickListener = { _, _ -> action.invoke() },
        cancellable = cancelable)
  }


  fun showErrorDialog(message: Any,
      title: Any? = null,
      cancelable: Boolean = true,
      @StringRes actionText: Int? = R.string.action_ok,
      action: () -> Unit) {

    val (titleValue, messageValue) = generateMessageStringValues(title, message)


    MessageBox.showError(requireActivity(),
        message = messageValue,
        title = titleValue,
        positiveTextId = actionText,
        positiveOnClickListener = { _, _ -> action.invoke() },
        cancellable = cancelable)
  }


  /**
   * A null title, whether passed or left at its default, falls back to the generic warning title.
   */
  fun showWarningDialog(message: Any,
      title: Any? = null,
      cancelable: Boolean = true,
      actionText: Int? = R.string.action_ok,
      action: () -> Unit) {

    val (titleValue, messageValue) = generateMessageStringValues(title, message)

    MessageBox.showWarning(requireActivity(),
        message = messageValue,
        title = titleValue ?: getString(R.string.alert_title_warning),
        positiveTextId = actionText,
        positiveOnClickListener = { _, _ -> action.invoke() },
        cancellable = cancelable)
  }


  /**
   * Unlike the other dialogs, title here is only a resource id. With no actionAlternative, no
   * listener is passed for the alternative button.
   */
  fun showDialogWithOptions(message: Any,
      title: Int? = null,
      @StringRes positiveText: Int = R.string.action_ok,
      @StringRes alternativeText: Int = R.string.action_cancel,
      cancelable: Boolean = true,
      alternativeIsNegative: Boolean = true,
      actionPositive: () -> Unit,
      actionAlternative: (() -> Unit)? = null,
      onDismiss: () -> Unit = {}) {


    requireActivity().resources.configuration.setLocale(
        Settings.shared(requireActivity()).locale ?: Locale.ENGLISH)
    // Any non-String message is cast to Int, so another type throws ClassCastException.
    val messageValue = if (message is String) message else requireActivity().getString(message as Int)

    MessageBox.showWithOptions(requireActivity(),
        message = messageValue,
        title = if(title != null) requireActivity().getString(title) else "",
        positiveTextId = positiveText,
        positiveOnClickListener = { _, _ -> actionPositive.invoke() },
        alternativeTextId = alternativeText,
        alternativeOnClickListener = if (actionAlternative != null) ({ _, _ -> actionAlternative.invoke() }) else null,
        cancellable = cancelable,
        alternativeIsNegative = alternativeIsNegative,
        onDismiss = onDismiss)
  }


  override fun onResume() {
    super.onResume()
    // Falls back to English when Settings has no locale.
    if(locale == null) locale = Settings.shared(requireActivity()).locale ?: Locale.ENGLISH
    applicationContext.resources.configuration.setLocale(locale)
    dialogs.resumeDialog()
    if (this.isEnableGoogleAnalytics())
      GATracker.default.enterScreen(this)
  }


  override fun onStart() {
    super.onStart()
    isStopped = false

  }

  override fun onStop() {
    // The flag is raised before super.onStop, so CommonDialogs already sees the fragment as
    // stopped during the rest of the stop.
    isStopped = true
    super.onStop()
  }

  /**
   * Returns false here; subclasses override it to return their own result.
   */
  open fun goBack(): Boolean {
    return false
  }

  /**
   * Broadcasts an Intent holding only the action string through LocalBroadcastManager, so only
   * receivers registered in this app get it.
   */
  fun sendAction(action: String) {
    val intent = Intent(action)
    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
  }

  /**
   * Resolves the navigation owner: this fragment, or its direct parent. Deeper nesting throws
   * IllegalStateException, as do all navigation helpers below.
   */
  val routeFragment: BaseRouteFragment get() {
    return when {
      this is BaseRouteFragment -> this
      this.parentFragment is BaseRouteFragment -> this.parentFragment as BaseRouteFragment
      else -> {
        throw IllegalStateException("No Route Fragment")
      }
    }
  }

  inline fun <reified T: BaseFragment> isCurrent(): Boolean {
    // Checks, by reified type, whether the top of the route stack is a T.
    return routeFragment.stack.lastElement() is T
  }

  fun push(fragment: Fragment, startFragment: Boolean = true) {
    routeFragment.addFragment(fragment, startFragment)
  }

  open fun pop() {
    routeFragment.pop()
  }

  fun popToRoot() {
    routeFragment.removeToRoot()
  }

  fun replace(fragment: Fragment) {
    routeFragment.replaceFragment(fragment)
  }

  fun replaceRoot(fragment: Fragment) {
    routeFragment.replaceRootFragment(fragment)
  }

  val applicationContext: Context
    get() = requireContext().applicationContext

  /**
   * Must be called once viewLifecycleOwner exists, such as in onViewCreated, and the observers
   * stop with the view. A null progress value hides the dialog; any text shows it.
   */
  fun observeViewModel(model: BaseViewModel) {
    model.showProgress.observe(viewLifecycleOwner, Observer {
      if (it == null) {
        hideProgress()
      } else {
        showProgress(it)
      }
    })

    model.showMessage.observe(viewLifecycleOwner, Observer {
      if (it != null && activity != null) {
        // A type of "WARNING" or "ERROR" gets the matching dialog and default title. Any other
        // type, null included, gets a plain dialog.
        when (it.type) {
          "WARNING" -> MessageBox.showWarning(requireActivity(),
              title = it.title ?: getString(R.string.alert_title_warning),
              message = it.message)
          "ERROR" -> MessageBox.showError(requireActivity(),
              title = it.title ?: getString(R.string.alert_title_error),
              message = it.message)
          else -> MessageBox.show(requireActivity(), message = it.message, title = it.title)
        }

      }
    })

    // Every emission pops, whatever its value.
    model.popAction.observe(viewLifecycleOwner, Observer {
      pop()
    })
  }

  /**
   * Each flag is reset to false right after its dialog opens. The observer then fires with false
   * and skips it, and the same event is not shown again later. Confirming refreshes the visit and
   * returns to the root.
   */
  fun observeBaseVisitViewModel(context: Context, model: BaseVisitViewModel) {
    model.visitDeletedOrCancelled.observe(viewLifecycleOwner, Observer {
      if (it && activity != null) {
        MessageBox.showConfirm(requireActivity(),
            message = context.getString(R.string.message_visit_cancelled_remotely),
            title = context.getString(R.string.text_visit_removed),
            cancellable = false,
            positiveOnClickListener = { _, _ -> refreshVisit(context)})
        model.visitDeletedOrCancelled.value = false
      }
    })

    model.visitAlreadyVerified.observe(viewLifecycleOwner, Observer {
      if (it && activity != null) {
        MessageBox.showConfirm(requireActivity(),
            message = context.getString(R.string.message_visit_completed_remotely),
            title = context.getString(R.string.text_visit_completed),
            cancellable = false,
            positiveOnClickListener = { _, _ -> refreshVisit(context)})
        model.visitAlreadyVerified.value = false
      }
    })
  }

  /**
   * Shows the session expired dialog only when shouldDisplay allows the tag. It cannot be
   * cancelled, and OK runs relogin if the activity still exists.
   */
  fun showInvalidTokenDialog() {
    val fragmentManager = requireActivity().supportFragmentManager
    if (fragmentManager.shouldDisplay("SessionExpiredDialog")) {
      AlertDialog.Builder(requireActivity())
          .setMessage(getString(R.string.session_expired_message))
          .setTitle(R.string.session_expired_title)
          .setPositiveButton(R.string.action_ok) { _, _ ->
            activity?.let { relogin(it) }
          }.setCancelable(false)
          .create()
          .show()
    }
  }

  /**
   * Appends one asterisk, colored over its single character (0 to 1), and rebuilds the content
   * description. For example, "Name" becomes "Name*", described as "Name*" followed by a space and
   * the required string. Returns the same view for chaining.
   */
  fun setRequiredTo(textView: TextView): TextView {
    val spannable: Spannable = SpannableString("*")
    spannable.setSpan(ForegroundColorSpan(
        ContextCompat.getColor(requireContext(), R.color.redColorBright)),
        0,
        1,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    textView.append(spannable)
    textView.contentDescription = textView.text.toString() + " " + getString(R.string.required)

    return textView
  }

  /**
   * Returns null here; subclasses supply a title.
   */
  open fun getTitle(context: Context): String? {
    return null
  }


  //region Private Methods
  private fun relogin(activity: FragmentActivity) {
    // Does nothing if no one is logged in. Otherwise it saves the current user id as lastLogoutId
    // before logout clears the session, then finishes the activity and starts LoginActivity.
    val manager = AccountManager.shared(activity)
    if (manager.hasLoggedIn()) {
      Settings.shared(activity).lastLogoutId = manager.currentUser?.id
      manager.logout()
      activity.finish()
      startActivity(Intent(activity, LoginActivity::class.java))
    }
  }


  // Resolves title and message (either String or string resource id) into (title, message)
  private fun generateMessageStringValues(title: Any?, message: Any): Pair<String?, String> {
    // The locale is set on the configuration before each resource id is resolved.
    val messageValue = if (message is String) message else {
      requireActivity().resources.configuration.setLocale(
          Settings.shared(requireActivity()).locale ?: Locale.ENGLISH)
      requireActivity().getString(message as Int)
    }

    val titleValue = if (title is String) title else {
      requireActivity().resources.configuration.setLocale(
          Settings.shared(requireActivity()).locale ?: Locale.ENGLISH)
      // A null title stays null so callers can supply their own default, as showWarningDialog
      // does.
      if (title != null) requireActivity().getString(title as Int) else null
    }
    return Pair(titleValue, messageValue)
  }

  private fun refreshVisit(applicationContext: Context) {
    // Refreshes the visit by its id only when the service model holds one. The service model is
    // then reset and the route stack popped to its root.
    val viewModelService = this.getViewModel(VisitServiceViewModel::class.java)
    val viewModelVisit = this.getViewModel(VisitsViewModel::class.java)
    viewModelService.visit?.let { visit -> viewModelVisit.refreshCreatedOrStartedOrCancelledVisit(applicationContext, visit.id) }
    viewModelService.reset(applicationContext)
    popToRoot()
  }

  //endregion
}
