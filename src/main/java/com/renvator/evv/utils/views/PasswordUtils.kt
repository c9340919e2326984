/*
 * Holds password helpers: a strength check that needs at least eight characters and at least one
 * symbol, and a toggle that switches a field between masked and visible text while keeping the
 * cursor in place.
 */
package com.renvator.evv.utils.views

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import com.renvator.evv.R
import java.util.regex.Pattern

object PasswordUtils {

    /**
     * The lookahead needs at least one character from this set, space included, somewhere in the
     * string.
     */
    private const val PASSWORD_PATTERN =
        "^(?=.*[~! @#\$%^&*_\\-+=`|(){}\\[\\]:;\"'<>,\\.\\?/\\\\]).*$"

    fun validPasswordStrength(password: String): Boolean {
        val pattern = Pattern.compile(PASSWORD_PATTERN)
        val matcher = pattern.matcher(password)

        // Any char that is neither a letter nor a digit counts, so an underscore does but an
        // accented letter does not.
        var containsNonWord = false;
        for (c in password) {
            if (!Character.isLetterOrDigit(c))
                containsNonWord = true
        }
        // All three checks must hold: "abcdefg!" passes with length 8 and '!', while "abcdefgh"
        // fails both symbol checks.
        if (password.length >= 8 && matcher.matches() && containsNonWord)
            return true
        return false
    }

    fun setPasswordVisibility(editText: EditText, visibilityButton: ImageView) {
        // Kept per call inside the click closure, so each field tracks its own state and starts as
        // masked.
        var isPasswordVisible = false
        visibilityButton.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            val selection: Int = editText.selectionStart
            if (isPasswordVisible) {
                visibilityButton.setImageResource(R.drawable.ic_visibility_off)
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                editText.transformationMethod = null
                visibilityButton.contentDescription =
                    visibilityButton.resources.getString(R.string.voiceover_secured_textfield_hide_label)
            } else {
                visibilityButton.setImageResource(R.drawable.ic_visibility)
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                editText.transformationMethod = PasswordTransformationMethod()
                visibilityButton.contentDescription =
                    visibilityButton.resources.getString(R.string.voiceover_secured_textfield_show_label)
            }
            // Changing the input type can move the cursor, so the earlier position is restored.
            editText.setSelection(selection)
        }
    }
}
