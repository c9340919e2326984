/*
 * Shows and hides one tagged progress dialog, and shows message boxes, through the FragmentManager
 * that FragmentManagerGetter supplies. Each public show or hide call first checks whether the host
 * is stopped or has no manager. If so, it queues the request in pendingDialogs and returns.
 * resumeDialog replays the queue in order, so the host must call it once it can show fragments
 * again. The progress dialog is cached in progressingDialog and found again by tag when the cache
 * is empty. Repeated showProgress calls therefore update the text of one dialog instead of
 * stacking new ones.
 */
package com.renvator.evv.utils

import androidx.fragment.app.FragmentManager

class CommonDialogs(private val fm: FragmentManagerGetter) {

    private var progressingDialog: ProgressingDialog? = null
    private val tag = "loading-dialog"
    private enum class DialogAction {SHOW_PROGRESSING_DIALOG, HIDE_PROGRESSING_DIALOG, SHOW_MESSAGE_DIALOG}
    private class PendingProgressingDialog(val action: DialogAction, val message: String?, val title: String?)
    private val pendingDialogs = ArrayList<PendingProgressingDialog>()

    interface FragmentManagerGetter {
        val fragmentManager: FragmentManager?
        val isStopped: Boolean
    }

    fun showProgress(message: String?, title: String? = null) {
        if (fm.isStopped || fm.fragmentManager == null) {
            pendingDialogs.add(PendingProgressingDialog(DialogAction.SHOW_PROGRESSING_DIALOG, message, title))
            return
        }

        // After the host is recreated the cache is empty, but the old dialog may still be attached
        // under the tag.
        if (progressingDialog == null) {
            progressingDialog = findLoadingDialog()

        }
        if (progressingDialog != null) {
            progressingDialog?.message = message
            progressingDialog?.title = title
        } else {
            // Not cancelable, so only hideProgress removes it.
            progressingDialog = ProgressingDialog.newInstance(message, title).apply {
                isCancelable = false
                show(fm.fragmentManager!!, tag)
            }
        }
    }

    fun hideProgress() {
        if (fm.isStopped || fm.fragmentManager == null) {
            pendingDialogs.add(PendingProgressingDialog(DialogAction.HIDE_PROGRESSING_DIALOG, null, null))
            return
        }

        (progressingDialog ?: findLoadingDialog())?.also {
            it.dismiss()
            progressingDialog = null
        }
    }

    fun showMessage(message: String?, title: String?){
        if(fm.isStopped || fm.fragmentManager == null){
            pendingDialogs.add(PendingProgressingDialog(DialogAction.SHOW_MESSAGE_DIALOG, message, title))
            return
        }

        // Needs at least one fragment with an attached activity. Otherwise the message is not
        // shown and not queued.
        fm.fragmentManager?.fragments?.firstOrNull()?.activity?.let {
            MessageBox.show(fm.fragmentManager!!.fragments.first().requireActivity(), message, title)
        }
    }

    private fun findLoadingDialog(): ProgressingDialog? {
        val dialog = fm.fragmentManager?.findFragmentByTag(tag)
        return if(dialog != null) {
            // Any other fragment type under this tag would throw ClassCastException here.
            dialog as ProgressingDialog
        } else null
    }

    fun resumeDialog(){
        if(pendingDialogs.isEmpty()) return
        // The replayed calls may queue entries again if the host stops. Iterating a copy keeps
        // those new entries out of the list being walked.
        val pendingDialogsCopy = ArrayList(pendingDialogs)
        pendingDialogs.clear()
        pendingDialogsCopy.forEach {
            when(it.action){
                DialogAction.SHOW_PROGRESSING_DIALOG -> {
                    showProgress(it.message, it.title)
                }
                DialogAction.HIDE_PROGRESSING_DIALOG -> {
                    hideProgress()
                }
                DialogAction.SHOW_MESSAGE_DIALOG -> {
                    showMessage(it.message, it.title)
                }
            }
        }
    }
}
