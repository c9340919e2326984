/*
 * Supplies one InputFilter that removes characters whose Unicode type is surrogate, other symbol
 * or non-spacing mark, which includes emoji typed as surrogate pairs.
 */
package com.renvator.evv.fragments

import android.text.InputFilter

object EmojiFilter {

    /**
     * A getter, so each access builds a new filter.
     */
    val filter: Array<InputFilter> get() {
        val blockCharacterSet = arrayOf(
                Character.SURROGATE.toInt(),
                Character.OTHER_SYMBOL.toInt(),
                Character.NON_SPACING_MARK.toInt()
        )

        val inputFilter = InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                val type = Character.getType(source[i])

                // At the first blocked character, the whole source is returned without any blocked
                // characters, e.g. "hi😀" becomes "hi"; returning null keeps the input as typed.
                if (blockCharacterSet.contains(type)) {
                    val _source = StringBuilder()
                    for (i in 0 until source.length) {
                        val type = Character.getType(source[i])
                        if (!blockCharacterSet.contains(type)) {
                            _source.append(source[i])
                        }
                    }
                    return@InputFilter _source
                }
            }
            null
        }

        return arrayOf(inputFilter)
    }
}
