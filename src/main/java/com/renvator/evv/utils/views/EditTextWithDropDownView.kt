/*
 * Wraps a text field and a drop-down spinner in one frame, so that typing in or tapping the field
 * can run a caller's action while the nested adapter supplies the spinner's list. Setting the
 * adapter links it to the spinner, and from then on each notifyDataSetChanged opens the list.
 * Three flags decide whether focusing the field runs the action again: the first focus, focus
 * after a message dialog is dismissed, or a caller setting mustSearch. Selection events given to
 * onItemSelectedListener pass through a wrapper that drops the first one, and setSelectedFirstTime
 * can re-arm that drop.
 */
package com.renvator.evv.utils.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import com.renvator.core.kotlin.inflate
import com.renvator.evv.R
import com.renvator.evv.utils.MessageBox

class EditTextWithDropDownView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private lateinit var editText: EditText
    /**
     * Declared as FixedSpinner so that selecting the already-selected position still calls the
     * installed listener, which a plain Spinner skips.
     */
    private lateinit var spinner: FixedSpinner
    private var selectedFirstTime = false
    var charactersCount = 0
    var mustSearch = false

    private var afterError = false
    /**
     * Starts true so that the very first focus runs the action, and it is cleared with the other
     * two flags once the action runs.
     */
    private var triggeredByFocus = true

    init {
        // The android:hint attribute from XML is read here and applied to the inner field after
        // inflation, so the field, not the frame, shows it.
        val hint = if (attrs != null) {
            val styledViewAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.EditTextWithDropDownView, 0, 0
            )

            val hint = styledViewAttributes.getString(R.styleable.EditTextWithDropDownView_android_hint)

            styledViewAttributes.recycle()

            hint
        } else null

        val view = inflate(R.layout.layout_edit_text_with_drop_down, true)
        this.editText = view.findViewById(R.id.editText)
        this.spinner = view.findViewById(R.id.spinner)
        this.editText.hint = hint
    }

    fun setHint(hint: String) {
        this.editText.hint = hint
    }

    fun setAdapter(adapter: EditTextWithDropDownAdapter) {
        // The adapter must get its spinner before any notifyDataSetChanged call, because that
        // override opens the spinner through this lateinit field.
        adapter.spinner = this.spinner
        this.spinner.adapter = adapter
    }

    private fun setOnEditTextFocusChangeAction(function: () -> Unit) {
        this.editText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus == true) {
                // Focus alone does not repeat the action: it runs only if one of the three flags
                // is set, and all three are cleared afterward, so a later focus with no new
                // trigger does nothing.
                if (triggeredByFocus || afterError || mustSearch) {
                    function()
                    triggeredByFocus = false
                    afterError = false
                    mustSearch = false
                }
            }
        }
    }

    fun setOnEditTextClickAction(function: () -> Unit) {
        setOnEditTextFocusChangeAction(function)
        // A click always runs the action, with no flag check.
        this.editText.setOnClickListener {
            function()
        }
    }

    fun addTextChangedListener(textWatcher: TextWatcher) {
        this.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                textWatcher.beforeTextChanged(s, start, count, after)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textWatcher.onTextChanged(s, start, before, count)
            }

            override fun afterTextChanged(s: Editable?) {
                // Counted before the caller's watcher runs, so that watcher can already read
                // charactersCount with the new length.
                charactersCount = s.toString().length
                textWatcher.afterTextChanged(s)
            }

        })
    }

    fun onItemSelectedListener(listener: AdapterView.OnItemSelectedListener) {
        // The first selection event is swallowed; later ones are forwarded
        this.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                if (selectedFirstTime) {
                    listener.onItemSelected(p0, p1, position, p3)
                }
                selectedFirstTime = true
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }
    }

    fun exitOfEditTextWhenAccessibility(mustHideKeyboard: Boolean) {
        if (mustHideKeyboard) {
            this.editText.clearFocus()
            hideKeyboard()
        }
    }

    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.windowToken, 0)
    }

    fun showErrorMessage(message: String, mustHideKeyboard: Boolean) {
        // Casting context requires the view to live in a FragmentActivity. The dismiss callback
        // sets afterError, so the next focus on the field runs the action again.
        MessageBox.showError(
            context as FragmentActivity,
            message,
            null,
            null,
            { _, _ ->
                exitOfEditTextWhenAccessibility(mustHideKeyboard)
                this.afterError = true
            }
        )
    }

    fun showWarningMessage(message: String, mustHideKeyboard: Boolean) {
        MessageBox.showWarning(
            context as FragmentActivity,
            message,
            null,
            null,
            { _, _ ->
                exitOfEditTextWhenAccessibility(mustHideKeyboard)
                this.afterError = true
            }
        )
    }

    /**
     * Passing false makes the next selection event be swallowed again, as on first attach.
     */
    fun setSelectedFirstTime(selectedFirstTime: Boolean) {
        this.selectedFirstTime = selectedFirstTime
    }

    class EditTextWithDropDownAdapter(
        context: Context,
        resource: Int,
        storeDataLst: ArrayList<String>
    ) : ArrayAdapter<String>(context, resource, storeDataLst) {

        lateinit var spinner: Spinner

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()

            // Each refresh of the data opens the drop-down list, so updated results show at once.
            this.spinner.performClick()
        }

        fun performClick() {
            this.spinner.performClick()
        }
    }
}
