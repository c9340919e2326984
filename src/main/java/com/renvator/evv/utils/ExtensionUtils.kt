/*
 * Extracts a file name's extension and classifies it case-insensitively as image or PDF.
 */
package com.renvator.evv.utils

import java.util.Locale

object ExtensionUtils {
    /**
     * No dot gives an empty string.
     */
    val String.extension : String
        get() = this.substringAfterLast('.', "")

    val isImage : (String) -> Boolean = { extension ->
        setOf("jpeg", "jpg", "bmp").contains(extension.lowercase(Locale.ROOT))
    }

    val isPdf : (String) -> Boolean = { extension ->
        extension.lowercase(Locale.ROOT) == "pdf"
    }
}
