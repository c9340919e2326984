/*
 * Draws raw typed text through a '#' mask for a Compose text field, and keeps the cursor mapping
 * in step with what filter draws. filter, both offset mappings and shownLength walk the mask the
 * same way and stop right after the last typed character. So trailing literals never appear, and
 * mapped offsets never pass the end of the shown text.
 */
package com.renvator.evv.composables.common

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows raw input through a mask in which each '#' stands for one typed character, e.g.
 * "(###) ###-####" shows "5551234567" as "(555) 123-4567". Only the part of the mask that the
 * typed characters reach is shown; characters past the mask's '#' places are not shown.
 */
class MaskVisualTransformation(private val mask: String) : VisualTransformation {

    private val maxLength = mask.count { it == '#' }

    override fun filter(text: AnnotatedString): TransformedText {
        // Text longer than the mask's '#' count is cut here, and the offset mapping is built from
        // this cut length, so offsets past it map to the end.
        val trimmed = text.text.take(maxLength)
        val out = StringBuilder()
        var typed = 0
        for (char in mask) {
            // Stopping before any further literal makes "555" show as "(555" and not "(555) ",
            // which is the length shownLength computes.
            if (typed == trimmed.length) break
            if (char == '#') {
                out.append(trimmed[typed])
                typed++
            } else {
                out.append(char)
            }
        }
        return TransformedText(AnnotatedString(out.toString()), offsetMapping(trimmed.length))
    }

    private fun offsetMapping(typedLength: Int) = object : OffsetMapping {
        // Position in the shown text just after the given number of typed characters.
        override fun originalToTransformed(offset: Int): Int {
            // Example with "(###) ###-####" and ten typed characters: offset 4 walks '(', three
            // '#', ')', ' ' and one more '#', returning 7, just after "(555) 1".
            val target = offset.coerceAtMost(typedLength)
            var typed = 0
            var position = 0
            while (position < mask.length && typed < target) {
                if (mask[position] == '#') typed++
                position++
            }
            return position.coerceAtMost(shownLength(typedLength))
        }

        // Number of typed characters that come before the given position in the shown text.
        override fun transformedToOriginal(offset: Int): Int {
            val end = offset.coerceAtMost(mask.length)
            // Example: offset 7 in "(555) 1" counts the '#' places in "(###) #", giving 4 typed
            // characters.
            return mask.substring(0, end).count { it == '#' }.coerceAtMost(typedLength)
        }
    }

    // Length of the shown text for the given number of typed characters.
    private fun shownLength(typedLength: Int): Int {
        // With nothing typed the shown text is empty even when the mask starts with a literal,
        // because filter breaks before drawing it.
        if (typedLength == 0) return 0
        var typed = 0
        var position = 0
        while (position < mask.length && typed < typedLength) {
            if (mask[position] == '#') typed++
            position++
        }
        return position
    }
}
