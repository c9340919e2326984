/*
 * Wraps an NDSpinner in a FrameLayout with an overlay that holds a hint text and a progress bar.
 * The overlay shows while there are no entries, and its clicks go to the caller's listener unless
 * a load is running. setAdapter expects a HintAdapter whose last item is a hint, and selects that
 * slot. After hideLoadingIndicator, the next setAdapter opens the dropdown once. Selection
 * callbacks are filtered through the spinner's tag, and the loading flag survives instance-state
 * save and restore.
 */
package com.renvator.evv.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.renvator.core.kotlin.inflate
import com.renvator.evv.R
import com.renvator.evv.utils.views.NDSpinner

@SuppressLint("ClickableViewAccessibility")
open class AppSpinner : FrameLayout {

  private lateinit var hintTextViewAndProgressBarLayout: View
  private lateinit var spinner: NDSpinner
  private lateinit var hintTextView: TextView
  private lateinit var progressBar: ProgressBar
  private var mOnClickListener: View.OnClickListener? = null
  private var isLoading = false
  private var shouldShowDropDownView = false
  private var defaultContentDescription = ""

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    attrs?.let {
      // The styled attributes are obtained and recycled without reading any values.
      val array = context.obtainStyledAttributes(it, R.styleable.AppSpinner, 0, 0)
      array.recycle()
    }

    val view = this.inflate(R.layout.layout_app_spinner, true)
    spinner = view.findViewById(R.id.spinner)
    spinner.isFocusable = true
    hintTextViewAndProgressBarLayout = view.findViewById(R.id.layout_hint_and_progress)
    hintTextView = view.findViewById(R.id.text_hint)
    hintTextView.text = ""
    progressBar = view.findViewById(R.id.progress_bar)
    // Clicks on the overlay are dropped while a load is running, and otherwise go to the listener
    // given to setOnClickListener.
    hintTextViewAndProgressBarLayout.setOnClickListener { view ->
      if (isLoading)
        return@setOnClickListener
      mOnClickListener?.onClick(view)
    }
  }

  fun getCount() : Int {
    return spinner.adapter.count
  }

  fun setDropdownBackgroundResource(background: Drawable) {
    spinner.background = background
  }

  /**
   * Overridden so the listener serves the overlay and is not attached to this layout itself.
   */
  override fun setOnClickListener(listener: View.OnClickListener?) {
    mOnClickListener = listener
  }

  fun setContentDescription(value: String) {
    spinner.contentDescription = value
  }

  fun setDefaultContentDescription(value: String) {
    defaultContentDescription = value
  }

  override fun onSaveInstanceState(): Parcelable {
    val superState = super.onSaveInstanceState()
    val state = SavedState(superState)
    // Saves the loading flag so a restored view can show its progress bar again.
    state.isLoading = isLoading
    return state
  }

  override fun onRestoreInstanceState(state: Parcelable?) {
    if (state is SavedState) {
      super.onRestoreInstanceState(state.superState)
      isLoading = state.isLoading
      shouldShowDropDownView = state.shouldShowDropDownView
      // Only the progress bar is restored here; the overlay's visibility is left to setAdapter or
      // reset.
      if (isLoading) {
        progressBar.visibility = View.VISIBLE
      }
    } else {
      super.onRestoreInstanceState(state)
    }
  }

  /**
   * Forwards a selection only when its position differs from the one in the spinner's tag.
   * Example: after setSelection(2) the tag is 2, so the callback for position 2 is ignored. A user
   * pick of 3 updates the tag and is forwarded.
   */
  inner class OnItemSelectedListener(private val base: AdapterView.OnItemSelectedListener?) :
          AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
      if (parent?.tag == position) {
        return
      }

      parent?.tag = position
      base?.onItemSelected(parent, view, position, id)
      spinner.requestFocus()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

  }

  fun setOnItemSelectedListener(listener: AdapterView.OnItemSelectedListener?) {
    spinner.onItemSelectedListener = OnItemSelectedListener(listener)
  }

  fun setOnItemSelectedUnchangedListener(listener: AdapterView.OnItemSelectedListener?) {
    spinner.setOnItemSelectedUnchangedAllowedListener(listener)
  }

  fun setSelection(position: Int) {
    spinner.setSelection(position)
    // Storing the tag here keeps this programmatic selection from reaching the caller through
    // OnItemSelectedListener.
    spinner.tag = position
  }

  fun showLoadingIndicator() {
    progressBar.visibility = View.VISIBLE
    isLoading = true
  }

  fun hideLoadingIndicator() {
    progressBar.visibility = View.GONE
    isLoading = false
    // Tells the next setAdapter to open the dropdown, since new data has just arrived.
    shouldShowDropDownView = true
  }

  fun setAdapter(adapter: HintAdapter) {
    spinner.adapter = adapter
    if (adapter.count > 0) {
      hintTextViewAndProgressBarLayout.visibility = View.GONE
      // Example: objects [A, B, hint] give a count of 2, so selecting 2 picks the hint slot and no
      // real choice is made.
      spinner.setSelection(adapter.count)
      if (shouldShowDropDownView) {
        spinner.performClick()
      }
    } else {
      hintTextViewAndProgressBarLayout.visibility = View.VISIBLE
    }

    // The dropdown opens at most once per finished load, even when the new adapter is empty.
    if (shouldShowDropDownView) {
      shouldShowDropDownView = false
    }

  }

  /**
   * Returns to the empty state: overlay shown, adapter removed, dropdown enabled again and the
   * default description restored.
   */
  fun reset() {
    hintTextViewAndProgressBarLayout.visibility = View.VISIBLE
    progressBar.visibility = View.GONE
    spinner.adapter = null
    isLoading = false
    shouldShowDropDownView = false
    disableDropdown(false)
    spinner.contentDescription = defaultContentDescription
  }

  /**
   * Closes the dropdown by invoking Spinner's onDetachedFromWindow through reflection.
   * Relies on framework internals, so use with caution.
   */
  fun hideSpinnerDropDown() {
    try {
      val method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
      method.isAccessible = true
      method.invoke(spinner)
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  fun disableDropdown(disabled: Boolean) {
    if (disabled) {
      // Consuming every touch keeps the dropdown from opening; passing null restores normal touch
      // handling.
      spinner.setOnTouchListener { _, _ -> true }
    } else {
      spinner.setOnTouchListener(null)
    }
  }

  class HintAdapter(context: Context, resource: Int, objects: List<Any>) :
          ArrayAdapter<Any>(context, resource, objects) {

    override fun getCount(): Int {
      // Leaves the last item, the hint, out of the count so it never appears in the dropdown list.
      return super.getCount() - 1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      val v = super.getView(position, convertView, parent)

      // The position equal to count is the hint slot. It shows empty text with the hint item's
      // string as the TextView hint, so it reads as a placeholder.
      if (position == count) {
        (v as TextView).text = ""
        v.hint = getItem(count).toString()
      }

      return v
    }

  }

  class SavedState : View.BaseSavedState {
    var isLoading: Boolean = false
    var shouldShowDropDownView: Boolean = false

    constructor(superState: Parcelable?) : super(superState)

    constructor(source: Parcel?) : super(source) {
      // Reads the two bytes in the order writeToParcel writes them. A nonzero byte, or a null
      // source, gives true.
      this.isLoading = !(source != null && source.readByte().toInt() == 0)
      this.shouldShowDropDownView = !(source != null && source.readByte().toInt() == 0)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      super.writeToParcel(dest, flags)
      dest.writeByte(if (isLoading) 1.toByte() else 0.toByte())
      dest.writeByte(if (shouldShowDropDownView) 1.toByte() else 0.toByte())
    }

    companion object {

      @JvmField
      val CREATOR = object : Parcelable.Creator<SavedState> {
        override fun createFromParcel(parcel: Parcel) = SavedState(parcel)
        override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
      }
    }
  }
}
