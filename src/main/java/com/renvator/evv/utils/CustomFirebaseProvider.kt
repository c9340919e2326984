/*
 * Sets up Firebase when this content provider is created, using production or development options
 * read from a bundled JSON asset. onCreate calls setupFirebaseInstance. That method reads the
 * environment from Configuration and records it, with the parsed application ID, in companion
 * fields for other code to read. It then replaces any existing default FirebaseApp with one built
 * from those options and creates the GATracker. The data-access overrides are not implemented, so
 * onCreate is the only method that does work.
 */
package com.renvator.evv.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.renvator.core.kotlin.net.datacontract.createObject
import com.renvator.evv.Configuration
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.FirebaseConfig

import java.io.IOException
import java.io.InputStream

class CustomFirebaseProvider : ContentProvider() {

    companion object{
        private const val PROD_FILE = "jsons/firebase_prod.json"
        private const val DEV_FILE = "jsons/firebase_dev.json"
        /**
         * Stays true until setupFirebaseInstance runs, and appID stays as initialised until the
         * asset parses.
         */
        var currentEnvironmentIsProd = true
        var appID: String = ""
    }

    override fun onCreate(): Boolean {
        context?.also { setupFirebaseInstance(it) }
        return true
    }

    private fun setupFirebaseInstance(context: Context) {
        var firebaseConfig = FirebaseConfig("", "", "", "")
        val environment = Configuration.getEnvironmentPublic(context)
        // Every environment other than PROD loads the development file.
        val file: String = if (environment == TellusEnvironment.PROD) PROD_FILE else DEV_FILE
        currentEnvironmentIsProd = environment == TellusEnvironment.PROD
        // If the asset can't be read, the options below are built from the initial FirebaseConfig.
        loadJSONFromAsset(context, file)?.also {
            firebaseConfig = createObject(FirebaseConfig.PARSER, it)
            appID = firebaseConfig.applicationId
        }
        val firebaseOptions: FirebaseOptions = FirebaseOptions.Builder()
                .setApiKey(firebaseConfig.apiKey)
                .setProjectId(firebaseConfig.projectId)
                .setApplicationId(firebaseConfig.applicationId)
                .setStorageBucket(firebaseConfig.storageBucket)
                .build()

        // Replace any already initialized app with one using this environment's options
        if (FirebaseApp.getApps(context).isNotEmpty())
            // initializeApp throws IllegalStateException when a default app already exists, so the
            // old default app is deleted first.
            FirebaseApp.getInstance().delete()

        FirebaseApp.initializeApp(context, firebaseOptions)
        // Runs after Firebase is initialised, so the tracker is created against the new app.
        GATracker.create(context)
    }

    private fun loadJSONFromAsset(context: Context, jsonFileName: String): String? {
        var json: String? = null
        try {
            val inputStream: InputStream = context.assets.open(jsonFileName)
            // Takes available() as the full asset length and reads it in one call.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            // Decodes with the platform default charset, which is UTF-8 on Android.
            json = String(buffer)
        } catch (ex: IOException) {
            ex.printStackTrace()
            // The caller treats null as "no config" and keeps its initial values.
            return null
        }
        return json
    }

    /**
     * This and the other data-access overrides throw NotImplementedError if called.
     */
    override fun query(uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): Cursor {
        TODO("Not yet implemented")
    }

    override fun getType(uri: Uri): String {
        TODO("Not yet implemented")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        TODO("Not yet implemented")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        TODO("Not yet implemented")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Int {
        TODO("Not yet implemented")
    }

}
