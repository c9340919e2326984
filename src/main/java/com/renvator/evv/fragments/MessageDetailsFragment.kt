/*
 * Shows a single user message and lets the user delete it. Each of the two factories stores either
 * the whole message or only its id in the arguments. onCreateView subscribes to the view model's
 * LiveData: the message, the deleting flag, the deleted event and the two error events. It then
 * seeds the model, either by setting the message directly or by asking it to load one by id. The
 * delete item in the options menu opens a confirmation dialog that calls the model's delete, and a
 * successful delete pops this fragment.
 */
package com.renvator.evv.fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.Observer
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.models.UserMessage
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.MessageDetailsViewModel

class MessageDetailsFragment : BaseFragment() {

    /**
     * Assigned in onCreateView; the delete handler reads it, so it must not run before the view
     * exists.
     */
    private lateinit var model: MessageDetailsViewModel
    /**
     * Set in onCreateOptionsMenu and captured by the action view's click listener.
     */
    private lateinit var deleteMessageItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and the delete action does not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_message_details, container, false)
        model = getViewModel(this, MessageDetailsViewModel::class.java)

        val rootView = view.findViewById<View>(R.id.root_message_detail)
        val textFrom = view.findViewById<TextView>(R.id.textFrom)
        val textSentDate = view.findViewById<TextView>(R.id.textSentDate)
        val textContent = view.findViewById<TextView>(R.id.textContent)

        model.message.observe(
            viewLifecycleOwner,
            Observer<UserMessage?> { message ->

                if (message != null) {
                    // One combined description on the root lets a screen reader announce sender,
                    // long-form date and content together; a null sender is read as "SYSTEM".
                    val userMessageLabel = requireContext().resources.getString(R.string.accessibility_message_item_format)
                    rootView.contentDescription = String.format(
                        userMessageLabel,
                        (message.fromUser?.fullName ?: "SYSTEM"),
                        Utils.formatDate("EEEE MMM dd, yyyy 'at' h:mm a", message.sentDate),
                        message.content
                    )

                    // Unlike the root description, this shows nothing when fromUser is null.
                    textFrom.text = message.fromUser?.fullName
                    textFrom.contentDescription = ""
                    textSentDate.text = Utils.newFormatFullDateTime(message.sentDate)
                    // Lets long content scroll inside the TextView itself.
                    textContent.movementMethod = ScrollingMovementMethod()
                    textContent.text = message.content
                }
            })

        // True shows the spinner; false or null hides it.
        model.deleting.observe(viewLifecycleOwner, Observer<Boolean?> { deleting ->
            if (deleting == true) {
                val deleting = getString(R.string.spinner_deleting)
                showProgress(deleting)
            } else
                hideProgress()
        })

        model.messageDeletedAction.observe(viewLifecycleOwner, Observer {
            pop()
        })

        model.messageDeleteErrorAction.observe(viewLifecycleOwner, Observer { error ->
            MessageBox.showError(requireActivity(), error!!)
        })
        // The load result can arrive after the fragment is detached, so the error box is shown
        // only while an activity is attached.
        model.messageLoadErrorAction.observe(viewLifecycleOwner, Observer { error ->
            if (activity != null) {
                MessageBox.showError(requireActivity(), error)
            }
        })

        // If the user clicked on a message from the messages/inbox list, we might already have the message
        // available. In this case, we just plug it in and mark it as read. If we dont have a passed-in message
        // but we do have an id, we will have to load the user messages and find the one matching this id.
        val message = requireArguments().getParcelable<UserMessage>(ARGUMENT_MESSAGE)
        // A passed-in message is used as-is, with no load.
        if (message != null) {
            model.message.value = message
            // Marks the message read only on first creation, so re-creating the view after a
            // configuration change does not repeat the call.
            if (savedInstanceState == null)
                model.readMessage(requireContext())
        } else {
            // Each factory sets exactly one argument, so when no message was passed the id is
            // expected to be present.
            val messageId = requireArguments().getString(ARGUMENT_MESSAGE_ID)!!
            model.loadMessage(requireContext(), messageId)
        }

        activity?.setTitle(getString(R.string.text_message))
        setBackNavigation()

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_delete_message, menu)

        // A menu item with an action view does not reach onOptionsItemSelected when tapped, so the
        // click is routed to the handler by hand.
        deleteMessageItem = menu.findItem(R.id.action_delete)
        deleteMessageItem.actionView?.setOnClickListener(View.OnClickListener {
            onOptionsItemSelectedFragment(deleteMessageItem)
        })
        deleteMessageItem.actionView?.let {
            // Makes the screen reader announce the action view as a button.
            ViewCompat.setAccessibilityDelegate(
                it,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(v: View, info: AccessibilityNodeInfoCompat) {
                        super.onInitializeAccessibilityNodeInfo(v, info)
                        // Sets the role the screen reader announces for the action view, taken
                        // from a string resource.
                        info.roleDescription = applicationContext.getString(R.string.voiceover_button)
                    }
                })
        }
    }

    /**
     * Consumes the delete click even when no message is loaded yet; in that case no dialog is
     * shown.
     */
    private fun onOptionsItemSelectedFragment(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete -> {
                if (model.message.value != null) {
                    showDialogWithOptions(
                        R.string.alert_delete_message_confirmation,
                        R.string.title_delete_current_message,
                        R.string.action_delete,
                        R.string.action_cancel,
                        actionPositive = {
                            deleteMessage()
                        }
                    )
                }
                return true
            }
        }
        return false
    }

    private fun setBackNavigation() {
        // Assumes the host is a DashboardActivity: the cast throws for any other activity, and the
        // !! throws when the fragment is detached.
        val mainActivity = activity as DashboardActivity?

        val toolbar = mainActivity!!.toolbar

        // Replaces the drawer icon with a back arrow tinted in the primary colour, relabels it,
        // and makes the button call onBackPressed.
        toolbar?.findViewById<ImageView>(R.id.drawer_icon)?.setImageResource(R.drawable.ic_back_navigation)
        toolbar?.findViewById<ImageView>(R.id.drawer_icon)?.setColorFilter(
            ContextCompat.getColor(
                mainActivity,
                R.color.colorPrimary
            )
        )
        toolbar?.findViewById<TextView>(R.id.drawer_text)?.text = getText(R.string.action_back)
        toolbar?.findViewById<View>(R.id.main_back_button)?.setOnClickListener { mainActivity.onBackPressed() }
    }

    override fun onDestroyView() {
        // Rebuilds the activity's menu so the delete item added by this fragment is dropped with
        // its view.
        requireActivity().invalidateOptionsMenu()
        super.onDestroyView()
    }

    private fun deleteMessage() {
        model.deleteMessage(requireContext())
    }

    companion object {

        /**
         * Argument keys; newInstance(message) fills the first, newInstance(messageId) the second.
         */
        private const val ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE"
        private const val ARGUMENT_MESSAGE_ID = "ARGUMENT_MESSAGE_ID"

        /**
         * Use when the message is already in hand; the detail screen then skips loading and marks
         * it read.
         */
        fun newInstance(message: UserMessage): MessageDetailsFragment {
            val fragment = MessageDetailsFragment()

            val arguments = Bundle()
            arguments.putParcelable(ARGUMENT_MESSAGE, message)
            fragment.arguments = arguments

            return fragment
        }

        /**
         * Use when only the id is known; the view model loads the message by this id.
         */
        fun newInstance(messageId: String): MessageDetailsFragment {
            val fragment = MessageDetailsFragment()

            val arguments = Bundle()
            arguments.putString(ARGUMENT_MESSAGE_ID, messageId)
            fragment.arguments = arguments

            return fragment
        }
    }
}
