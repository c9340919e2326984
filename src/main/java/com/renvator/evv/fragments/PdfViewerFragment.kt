package com.renvator.evv.fragments

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.chrisbanes.photoview.PhotoView
import com.renvator.evv.R
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.PdfViewerViewModel
import java.io.File
import java.io.IOException

/**
 * This fragment uses the [PdfRenderer] API. Rendering runs on the UI thread.
 */
class PdfViewerFragment : Fragment() {

    /**
     * The [android.graphics.pdf.PdfRenderer.Page] currently being displayed
     * in the ui.
     */
    private lateinit var currentPage: PdfRenderer.Page

    /**
     * [PdfRenderer] to render the PDF.
     */
    private lateinit var pdfRenderer: PdfRenderer

    /**
     * Page indicator for the current to the total count of pages.
     */
    private lateinit var pageNumberInfoText: TextView

    /**
     * Button to move to the previous page.
     */
    private lateinit var prevImageButton: ImageButton

    /**
     * Button to move to the next page.
     */
    private lateinit var nextImageButton: ImageButton

    /**
     * PDF page rendering space.
     */
    private lateinit var pdfImageView: PhotoView

    private lateinit var fileDescriptor: ParcelFileDescriptor

    private lateinit var model: PdfViewerViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pdf_viewer, container, false)

        pdfImageView = view.findViewById(R.id.image_view_pdf)
        pageNumberInfoText = view.findViewById(R.id.text_page_number_info)

        prevImageButton = view.findViewById<ImageButton>(R.id.button_previous).apply {
            setOnClickListener { showPage(currentPage.index - 1) }
        }

        nextImageButton = view.findViewById<ImageButton>(R.id.button_next).apply {
            setOnClickListener { showPage(currentPage.index + 1) }
        }

        model = this.getViewModel<PdfViewerViewModel>()

        return view
    }

    override fun onStart() {
        super.onStart()
        try {
            openRenderer()
            // Any failure while opening or drawing the saved page shows the parent's error dialog.
            // The cast requires the parent to be a DocumentViewerFragment.
            showPage(model.pageIndex)
        } catch (sException: Exception) {
            Log.d(TAG, sException.toString())
            (parentFragment as DocumentViewerFragment).showCannotOpenDocumentDialog()
        }
    }

    override fun onStop() {
        closeRenderer()
        super.onStop()
    }

    /**
     * Sets up a [PdfRenderer] and related resources.
     */
    @Throws(IOException::class)
    private fun openRenderer() {
        // The PDF is read from the file path passed in the arguments.
        val filePath = requireArguments().getString(KEY_FILE_PATH)!!
        val file = File(filePath)
        // The descriptor stays open while the renderer uses it and is closed last in
        // closeRenderer.
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

        pdfRenderer = PdfRenderer(fileDescriptor)
        currentPage = pdfRenderer.openPage(model.pageIndex)
    }

    /**
     * Closes the [PdfRenderer] and related resources.
     */
    private fun closeRenderer() {
        try {
            // Resources close in reverse of opening order. A failure in one step skips the later
            // closes, since they share one try.
            currentPage.close()
            pdfRenderer.close()
            fileDescriptor.close()
        } catch (sException: Exception) {
            Log.d(TAG, sException.toString())
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private fun showPage(index: Int) {
        // An index past the last page is ignored and leaves the current page shown.
        if (pdfRenderer.pageCount <= index) {
            return
        }
        // PdfRenderer allows only one open page at a time, so the previous page is closed before
        // the next is opened.
        currentPage.close()

        currentPage = pdfRenderer.openPage(index)
        model.pageIndex = currentPage.index

        // The bitmap matches the page size in points at 4 bytes per pixel. A 612 by 792 page takes
        // 1,938,816 bytes.
        val bitmap = Bitmap.createBitmap(currentPage.width, currentPage.height,
            Bitmap.Config.ARGB_8888)

        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        pdfImageView.setImageBitmap(bitmap)
        updateUI()
    }

    /**
     * Updates the interface number page indicator and buttons with voice-over descriptions.
     */
    private fun updateUI() {
        val currentPageNumber = currentPage.index
        val pageCount = pdfRenderer.pageCount

        // The label is 1-based: index 0 of 5 pages shows " 1 / 5 ".
        val pageNumberInfoText = String.format(" ${currentPageNumber + 1} / $pageCount ")
        this.pageNumberInfoText.text = pageNumberInfoText

        val infoText = String.format(getString(R.string.voiceover_page_indicator_value),
            currentPageNumber + 1, pageCount)
        this.pageNumberInfoText.contentDescription = infoText

        prevImageButton.isEnabled = currentPageNumber != 0
        prevImageButton.contentDescription = getString(R.string.voiceover_previous_page_label)

        // On the last page the test fails, for example index 4 with 5 pages gives 5 < 5, so next
        // is disabled.
        nextImageButton.isEnabled = currentPageNumber + 1 < pageCount
        nextImageButton.contentDescription = getString(R.string.voiceover_next_page_label)
    }

    companion object {

        private const val KEY_FILE_PATH = "filePath"

        /**
         * Tag for the [Log].
         */
        private const val TAG = "PdfViewerFragment"

        fun newInstance(filePath: String) = PdfViewerFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_FILE_PATH, filePath)
            }
        }
    }
}
