package com.renvator.evv.fragments.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.fragments.BaseFragment
import com.renvator.evv.models.route.TransitionStyle
import java.util.Stack

/**
 * Stack of the child fragments this route shows; only the top one is attached at any time.
 */
typealias FragmentStack = Stack<Fragment>

/**
 * Defines the base of a fragment for use managing other fragments via a [FragmentStack]
 */
abstract class BaseRouteFragment : BaseFragment() {

    override fun isEnableGoogleAnalytics() = false

    /** The collection of fragments being managed by this fragment */
    val stack: FragmentStack = FragmentStack()
    // When false, showing or restoring a fragment leaves the activity title and navigation icon
    // untouched.
    protected var shouldUpdateActivityBackStack = true

    /**
     * Create the root fragment placed at the bottom of the [stack] when the stack is empty.
     */
    abstract fun createRoot(): Fragment

    //=========================
    // AndroidX Overrides
    //=========================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained so [stack] and its fragment instances survive configuration changes instead of
        // being rebuilt from createRoot.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_route, container, false)
        // The root is created only once; a retained instance keeps its existing stack.
        if (this.stack.isEmpty()) {
            this.stack.add(this.createRoot())
        }
        // On restore the child fragment manager brings back the shown child itself, so only the
        // toolbar is synced here.
        if (savedInstanceState == null) {
            // initial creation
            this.applyFragment(stack.peek(), TransitionStyle.NONE)
        } else if (shouldUpdateActivityBackStack) {
            // fragment restored, update the toolbar for the top of the stack
            updateToolbarContent(stack.peek())
        }
        return view
    }

    //=========================
    // Fragment transactions
    //=========================

    /**
     * Push the provided [fragment] on top of the [stack] and display it to the user.
     */
    fun addFragment(fragment: Fragment, applyFragment: Boolean = true) {
        this.stack.add(fragment)
        if (applyFragment) {
            this.applyFragment(fragment, TransitionStyle.PUSH)
        }
    }

    /**
     * Pop the top-most fragment off the [stack] and display the one below it.
     */
    override fun pop() {
        // The root is never popped; with a single entry this does nothing.
        if (stack.size > 1) {
            stack.pop()
            this.applyFragment(stack.peek(), TransitionStyle.POP)
        }
    }

    /**
     * Replace the top-most fragment on the [stack] with the provided [fragment] and display it
     * to the user.
     */
    fun replaceFragment(fragment: Fragment) {
        // Precondition: the stack is not empty, since Stack.pop throws EmptyStackException
        // otherwise.
        stack.pop()
        stack.add(fragment)
        this.applyFragment(fragment, TransitionStyle.PUSH)
    }

    /**
     * Clear the contents on [stack] and replace its single entry with the provided [fragment].
     */
    fun replaceRootFragment(fragment: Fragment) {
        stack.clear()
        stack.add(fragment)
        this.applyFragment(fragment, TransitionStyle.PUSH)
    }

    // Drops everything above the root and shows the root without animation. peek throws if the
    // stack is empty.
    fun removeToRoot() {
        while (stack.size > 1) {
            stack.pop()
        }
        applyFragment(stack.peek(), TransitionStyle.NONE)
    }

    /**
     * Let the fragment on top of [stack] go back first and pop it if it doesn't. Returns
     * TRUE if the back navigation was handled or FALSE if only the root is left.
     */
    override fun goBack(): Boolean {
        // The top fragment gets the first chance to handle back and is popped only when it
        // declines. false at the root lets the caller handle back.
        return when {
            stack.size > 1 -> {
                val current = stack.peek()
                if (current is BaseFragment) {
                    if (current.goBack()) {
                        true
                    } else {
                        this.pop()
                        true
                    }
                } else {
                    this.pop()
                    true
                }
            }
            else -> false
        }
    }

    /**
     * Display the provided [fragment] to the user and apply the proper animations.
     */
    private fun applyFragment(fragment: Fragment, transitionStyle: TransitionStyle) {
        // replace detaches the current child, so fragments below the top live on only as instances
        // in [stack]. commitAllowingStateLoss lets this run even after state is saved, at the cost
        // of the change possibly being lost on restore.
        val transaction = childFragmentManager.beginTransaction()

        // setup the animation style for this fragment to be displayed
        when(transitionStyle) {
            TransitionStyle.POPUP_SHOW -> {
                // 0 gives the leaving fragment no animation; only the popup enter plays.
                transaction.setCustomAnimations(R.animator.popup_show, 0)
            }
            TransitionStyle.PUSH -> {
                transaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit)
            }
            TransitionStyle.POPUP_DISMISS -> {
                // 0 gives the entering fragment no animation; only the dismiss plays.
                transaction.setCustomAnimations(0, R.animator.popup_dismiss)
            }
            TransitionStyle.POP -> {
                transaction.setCustomAnimations(R.animator.fragment_return, R.animator.fragment_gone)
            }
            else -> {}
        }

        // apply the provided fragment and animations to this transaction and commit it to
        // be shown to the user
        transaction
            .replace(R.id.childContainer, fragment)
            .commitAllowingStateLoss()

        // update the toolbar content with the top of the stack
        if (shouldUpdateActivityBackStack) {
            updateToolbarContent(fragment)
        }
    }

    /**
     * Update the back button, UI, and title based upon the state of this transition
     */
    private fun updateToolbarContent(fragment: Fragment) {
        val activity = requireActivity()
        if (fragment is BaseFragment) {
            activity.title = fragment.getTitle(activity)
        } else {
            // Fragments that are not BaseFragment have no title source, so the title is cleared.
            activity.title = null
        }
        if (activity is DashboardActivity) {
            // The back icon is shown only when something sits above the root.
            if (stack.size > 1) {
                activity.toolbar?.setNavigationIcon(R.drawable.ic_keyboard_backspace)
            } else {
                activity.toolbar?.navigationIcon = null
            }
            activity.syncToolbarState()
        }
    }
}
