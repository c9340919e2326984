/*
 * Loads a skin's texts from the app's assets and wraps them, as a JSONObject inside a JsonHelper,
 * in a Terminology.
 */
package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.evv.models.Terminology
import org.json.JSONObject
import java.io.IOException

/**
 * The texts of a provider's skin, kept in the app's assets as jsons/skins/<skin>.json (the skin
 * name in lower case), with jsons/skins/default.json for a null skin or one without a file. With
 * neither file every text of the Terminology is null and callers use their own.
 */
object MockResource {
    private const val FOLDER = "jsons/skins/"
    private const val DEFAULT_SKIN = "default"

    fun getSkinJSON(context: Context, skinName: String?): Terminology {
        // Falls back in order: the named skin, then the default, then an empty object. For
        // example, "ABC" reads abc.json.
        val json = skinName?.let { read(context, it.lowercase()) } ?: read(context, DEFAULT_SKIN) ?: "{}"
        return Terminology(JsonHelper(JSONObject(json)))
    }

    /**
     * A missing asset throws IOException, which becomes null so the fallback in getSkinJSON
     * applies.
     */
    private fun read(context: Context, name: String): String? = try {
        context.assets.open("$FOLDER$name.json").bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        null
    }
}
