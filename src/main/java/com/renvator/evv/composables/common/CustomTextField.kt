/*
 * Draws a form input made of a caption label and an outlined text field. The label gets a red
 * asterisk and a spoken "required" suffix when `required` is set. The field keeps its own text
 * state, which `textValue` seeds once. Edits longer than `textLimit` are not shown but still go to
 * `onValueChanged`. The keyboard's Done action hands the shown text to `onDone`.
 */
package com.renvator.evv.composables.common

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.fieldActiveBorderColor
import com.renvator.evv.composables.theme.greyColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.slateColor

/**
 * The opt-in is needed for `testTagsAsResourceId` in the field's semantics.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CustomTextField(
    title: String,
    onValueChanged: (String) -> Unit,
    required: Boolean,
    resourceId: String? = null,
    @DrawableRes icon: Int? = null,
    placeholder: String = "",
    textValue: String = "",
    onDone: ((String) -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    textLimit: Int = 500,
    defaultPadding: Dp = 16.dp,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    enabled: Boolean = true
) {
    // Only start, end and top are padded, so fields stacked in a column are spaced by each field's
    // top padding.
    Column(
        modifier = Modifier.padding(start = defaultPadding, end = defaultPadding, top = defaultPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // `textValue` is read only on first composition; a different `textValue` passed later does
        // not replace what is already shown.
        var text by remember { mutableStateOf(textValue) }

        if (required) {
            // Reads the localized required string from the current context so the spoken label can
            // name the field as required.
            val requiredText = LocalContext.current.getString(R.string.required)
            Text(buildAnnotatedString {
                append(title)
                withStyle(SpanStyle(redColor)) {
                    append("*")
                }
            },
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .semantics(
                        false
                    ) {
                        // A screen reader hears, for a title "Name", the text "Name " followed by
                        // the required string instead of the visible "Name*"; `false` keeps child
                        // semantics unmerged.
                        contentDescription = "$title $requiredText"
                    },
                style = MaterialTheme.typography.caption)
        } else {
            // The optional label has no custom description, so its visible title is what gets read
            // aloud.
            Text(title, modifier = Modifier.padding(bottom = 4.dp),  style = MaterialTheme.typography.caption)
        }

        val colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = slateColor,
            focusedBorderColor = fieldActiveBorderColor,
            unfocusedBorderColor = greyColor,
            disabledBorderColor = greyColor,
            errorBorderColor = Color.Red,
        )
        // The field shows the local `text` state, not `textValue`, so the length check in
        // `onValueChange` decides what appears.
        OutlinedTextField(
            value = text,
            onValueChange = {
                // The shown text stops growing past the limit, but every edit is still reported.
                if (it.length <= textLimit) {
                    // With `textLimit` 5 and "hello" shown, typing "helloX" reports "helloX" to
                    // the caller while the field keeps showing "hello".
                    text = it
                }
                onValueChanged(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics(false) {
                    if (resourceId != null) {
                        // Exposes the test tag as a view resource id so tools outside Compose can
                        // find the field by `resourceId`.
                        testTagsAsResourceId = true
                        this.testTag = resourceId
                    }
                    // The field is announced by its title, whether or not it is required.
                    contentDescription = title
                },
            placeholder = {
                Text(placeholder)
            },
            textStyle = MaterialTheme.typography.body1,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (onDone != null) {
                        // Passes the shown text, so after an over-limit edit `onDone` gets the
                        // last accepted value, not the longer one already sent to
                        // `onValueChanged`.
                        onDone(text)
                    }
                }
            ),
            visualTransformation = visualTransformation,
            enabled = enabled,
            leadingIcon = if (icon != null) {
                {
                    // The leading icon is tinted with `R.color.textColor` and has an empty
                    // description, so screen readers say nothing for it.
                    Icon(
                        painter = painterResource(id = icon),
                        contentDescription = "",
                        modifier = Modifier.clickable {},
                        tint = colorResource(id = R.color.textColor)
                    )
                }
            } else null,
            colors = colors
        )
    }

}
