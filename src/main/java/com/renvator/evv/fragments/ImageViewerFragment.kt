/*
 * Decodes an image file named in the fragment arguments and shows it in a single image view, with
 * the given name as its content description. The file is decoded twice: first for its size only,
 * then for pixels at a power-of-two reduction. The path is read with a non-null assertion, so the
 * fragment must be created through newInstance.
 */
package com.renvator.evv.fragments

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvator.evv.databinding.FragmentImageViewerBinding

/**
 * Shows a downloaded image document, the image counterpart of [PdfViewerFragment].
 */
class ImageViewerFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val binding = FragmentImageViewerBinding.inflate(inflater, container, false)
        val arguments = requireArguments()
        val filePath = arguments.getString(KEY_FILE_PATH)!!

        // Large photos are decoded at a reduced size, halving until both sides fit MAX_SIDE.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated, so the return value is not needed.
        BitmapFactory.decodeFile(filePath, bounds)
        var sampleSize = 1
        // Example: a 5000 by 3000 photo gives 5000, then 2500, then 1250 for the wider side, so
        // sampleSize ends at 4. Integer division means a side that divides down to exactly 2048
        // already fits.
        while (bounds.outWidth / sampleSize > MAX_SIDE || bounds.outHeight / sampleSize > MAX_SIDE) {
            sampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeFile(filePath,
                BitmapFactory.Options().apply { inSampleSize = sampleSize })

        binding.documentImage.setImageBitmap(bitmap)
        binding.documentImage.contentDescription = arguments.getString(KEY_NAME)
        return binding.root
    }

    companion object {

        private const val KEY_FILE_PATH = "filePath"
        private const val KEY_NAME = "name"
        private const val MAX_SIDE = 2048

        /**
         * The path and name go into the arguments bundle, which onCreateView reads back by the
         * same keys.
         */
        fun newInstance(filePath: String, name: String) = ImageViewerFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_FILE_PATH, filePath)
                putString(KEY_NAME, name)
            }
        }
    }
}
