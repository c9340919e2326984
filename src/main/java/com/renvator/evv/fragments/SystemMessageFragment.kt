/*
 * Shows a dialog that steps through system messages in ascending id order, loading each one's URL
 * into a web view and showing a progress bar while a page loads. One button moves to the next
 * message, and on the final message it closes the dialog instead. Each message's id is saved with
 * Cloud2 as that message is shown. newInstance puts the list into the fragment arguments, and
 * onCreateDialog requires it there.
 */
package com.renvator.evv.fragments

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.SystemMessage

class SystemMessageFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the arguments hold no list. Sorting by id fixes the display order
        // whatever order newInstance received.
        val messages = arguments?.getParcelableArrayList<SystemMessage>(KEY_MESSAGES)!!.sortedBy { it.id }
        val builder = AlertDialog.Builder(requireActivity())
        val d = builder.setView(R.layout.fragment_system_message).create()
        // Creating the dialog here inflates its layout, so the findViewById calls below can find
        // their views; they must run after this.
        d.create()

        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val webView = d.findViewById<WebView>(R.id.webView)!!
        val progressBar = d.findViewById<ProgressBar>(R.id.progressBar)!!

        webView.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }
        }

        val buttonNext = d.findViewById<TextView>(R.id.buttonNext)!!
        loadContent(messages, 0, webView, buttonNext)

        return d
    }

    private fun loadContent(messages: List<SystemMessage>, index: Int, webView: WebView, buttonNext: TextView) {
        // With 3 messages, indices 0 and 1 show "next" and index 2 shows "close". An empty list
        // throws at messages[index].
        val isNotLast = index != messages.size-1

        buttonNext.setText(if (isNotLast) R.string.next else R.string.close)
        // The listener is replaced on each call and captures this call's index and isNotLast.
        buttonNext.setOnClickListener {
            if (isNotLast) {
                loadContent(messages, index+1, webView, buttonNext)
            } else {
                dismiss()
            }
        }

        val currentMessage = messages[index]
        webView.loadUrl(currentMessage.url)
        // The read id is recorded for every message as it is displayed, not only when the user
        // closes the dialog.
        begin {
            Cloud2.setLastMessageReadId(requireActivity(), currentMessage.id)
        }.end()
    }

    companion object {
        fun newInstance(messages: List<SystemMessage>): SystemMessageFragment {
            val f = SystemMessageFragment()

            val args = Bundle()
            // Copied into an ArrayList because the Bundle method takes that type.
            args.putParcelableArrayList(KEY_MESSAGES, ArrayList(messages))
            f.arguments = args

            return f
        }

        private const val KEY_MESSAGES = "messages"
    }
}
