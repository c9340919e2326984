/*
 * Shows a single Document by opening a copy already in app storage, or else by queueing an
 * authenticated DownloadManager request and waiting for the completion broadcast. Both paths end
 * in openLocalDocument, which hides the progress bar and adds a PDF or image viewer as a child
 * fragment, or shows the cannot-preview layout for other extensions. The receiver is registered in
 * onCreate and removed in onDestroy, and it reads selectedItem, which is assigned only in
 * onViewCreated. A failed or unreadable download ends in an error dialog that presses back on the
 * activity.
 */
package com.renvator.evv.fragments

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.activities.FragmentWrapperActivity
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.models.Document
import com.renvator.evv.utils.ExtensionUtils
import com.renvator.evv.utils.Utils
import java.io.File

class DocumentViewerFragment : BaseFragment() {
    /**
     * Set from the arguments in onViewCreated; the receiver and openLocalDocument read its
     * extension to choose a viewer.
     */
    private lateinit var selectedItem: Document
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * delayed open below runs on that thread.
     */
    private val handler = Handler()
    private lateinit var layoutCannotBePreviewed: LinearLayout
    private lateinit var progressBar: ProgressBar

    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // The id falls back to -1 when the broadcast has no id extra; the query is
                // filtered to this one id, so only the first matching row is read.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().apply {
                    setFilterById(id)
                }
                // use closes the cursor even when a column lookup throws.
                downloadManager.query(query).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        // Only a successful row with a local URI is opened; any other status leads
                        // to the error dialog, while an empty cursor does nothing.
                        if (localUri != null && status == DownloadManager.STATUS_SUCCESSFUL) {
                            val lastComponentFilePath = Utils.getLastComponent(localUri)
                            // The path is rebuilt by Utils.getStoragePath from the last segment of
                            // the local URI plus the document's extension.
                            val filePath = Utils.getStoragePath(lastComponentFilePath, selectedItem.extension, context)
                            // On API level 24 exactly, the open is posted 6000 ms later on the
                            // handler; every other level opens at once.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                                handler.postDelayed({ openLocalDocument(filePath) }, 6000L)
                            } else {
                                openLocalDocument(filePath)
                            }
                        }
                        else {
                            showCannotOpenDocumentDialog()
                        }
                    }
                }
            } catch (e: IllegalArgumentException) {
                showCannotOpenDocumentDialog()
            }

        }
    }

    companion object {
        /**
         * The document is stored under the "document" key, which onViewCreated reads back with a
         * non-null assertion.
         */
        fun newInstance(document: Document): DocumentViewerFragment {
            val fragment = DocumentViewerFragment()

            val args = Bundle()
            args.putParcelable("document", document)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33 the overload that takes an export flag is used; older levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            requireActivity().registerReceiver(downloadReceiver, filter)
        }
    }

    override fun onDestroy() {
        // Matches the registration in onCreate; both calls go through the hosting activity.
        requireActivity().unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_document_viewer, container, false)
        progressBar = view.findViewById(R.id.progress_bar)
        layoutCannotBePreviewed = view.findViewById(R.id.layout_cannot_be_previewed)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stays hidden unless openLocalDocument meets an extension it cannot preview.
        layoutCannotBePreviewed.visibility = View.GONE

        val document = requireArguments().getParcelable<Document>("document")!!
        selectedItem = document

        // If the fragment has no context, nothing is downloaded or opened.
        context?.let {
            downloadDocument(selectedItem, it)
        }
    }

    private fun downloadDocument(item: Document, context: Context) {
        // Spaces become underscores so the cache check here and the download destination in
        // requestDownload use the same name, e.g. "care plan" becomes "care_plan".
        val fileName = item.fileName.replace(" ", "_")
        val filePath = Utils.getStoragePath(fileName, item.extension, context)

        // An existing file skips the network request entirely.
        if (File(filePath).exists()) {
            openLocalDocument(filePath)
        }
        else {
            requestDownload(item, fileName, context)
        }
    }

    private fun requestDownload(document: Document, fileName: String, context: Context) {
        // The URL is the current environment's host, the recipients download route and the
        // document id.
        val serverUrl = Configuration.currentEnvironment.host + "/recipients/document/download/" + document.id
        val request = DownloadManager.Request(Uri.parse(serverUrl))

        val isImage = ExtensionUtils.isImage(document.extension)

        // Images go to the Pictures folder of the app-specific external files directory; other
        // types go to its root.
        if (isImage) {
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_PICTURES, fileName)
        }
        else {
            request.setDestinationInExternalFilesDir(context, null, fileName)
        }

        // With no notification, completion is seen only through downloadReceiver.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)

        val accessToken = AccountManager.shared(context).accessToken
        // The access token from AccountManager is sent as a Bearer header.
        request.addRequestHeader("Authorization", "Bearer ${accessToken?.token}")

        val manager = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is not kept; the receiver takes the id from the completion broadcast.
        manager.enqueue(request)
    }

    private fun openLocalDocument(localPath: String) {
        // Guards the delayed post and broadcasts that arrive after the fragment is destroyed.
        if (isDestroyed()) {
            return
        }

        progressBar.visibility = View.GONE

        when {
            ExtensionUtils.isPdf(selectedItem.extension) -> {
                addFragment(PdfViewerFragment.newInstance(localPath))
            }

            ExtensionUtils.isImage(selectedItem.extension) -> {
                addFragment(ImageViewerFragment.newInstance(localPath, selectedItem.name))
            }

            else -> {
                showLayoutCannotPreview()
                Log.wtf("DocumentViewerFragment", "${selectedItem.extension} document type is not supported.")
            }
        }
    }

    private fun addFragment(fragment: Fragment) {
        // add rather than replace, so each call puts another viewer into childContainer.
        childFragmentManager
                .beginTransaction()
                .add(R.id.childContainer, fragment)
                .commit()
    }

    private fun showLayoutCannotPreview() {
        layoutCannotBePreviewed.visibility = View.VISIBLE
    }

    fun showCannotOpenDocumentDialog() {
        // Dismissing the dialog calls onBackPressed to leave the viewer.
        showErrorDialog(R.string.message_cannot_open_document){ requireActivity().onBackPressed() }
    }

    class WrapperActivity: FragmentWrapperActivity() {
        companion object {
            const val KEY_DOCUMENT = "document"
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            toolbar?.visibility = View.GONE
        }

        override fun instanceFragment(): Fragment {
            // A missing document extra throws NullPointerException before any fragment is created.
            val document = intent.getParcelableExtra<Document>(KEY_DOCUMENT) ?: throw(NullPointerException())
            return DocumentViewerFragment.newInstance(document)
        }
    }

}
