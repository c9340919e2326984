/*
 * Shows a name and either a signature bitmap or a placeholder image. syncView picks which image to
 * show from two inputs: whether a signature is set and whether the view is enabled. It reruns
 * whenever either input changes, so a disabled view shows the placeholder even when it holds a
 * signature.
 */
package com.renvator.evv.utils

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renvator.evv.R

class SignatureOverView: FrameLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context): super(context)

    private lateinit var textName: TextView
    private lateinit var imageSignature: ImageView
    private lateinit var imageNoSignature: ImageView

    var signature: Bitmap? = null
        set(value) {
            field = value
            syncView()
            // Assigning null both clears the bitmap and switches to the placeholder.
            imageSignature.setImageBitmap(value)
        }

    init {
        // setEnabled toggles getChildAt(0), which is the first view this inflation adds.
        View.inflate(context, R.layout.signature_over_view, this)

        textName = findViewById(R.id.textName)
        imageSignature = findViewById(R.id.imageSignature)
        imageNoSignature = findViewById(R.id.imageNoSignature)
    }

    /**
     * Takes a string resource id rather than text.
     */
    fun setName(name: Int) {
        textName.setText(name)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        getChildAt(0).isEnabled = enabled

        syncView()
    }

    private fun syncView() {
        if (signature != null && isEnabled) {
            imageSignature.visibility = VISIBLE
            imageNoSignature.visibility = GONE
        } else {
            imageSignature.visibility = GONE
            imageNoSignature.visibility = VISIBLE
        }
    }
}
