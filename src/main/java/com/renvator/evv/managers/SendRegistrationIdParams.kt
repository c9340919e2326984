/*
 * Fills a ParameterHelper with a registration token plus details about the device and the app.
 */
package com.renvator.evv.managers

import android.content.Context
import android.os.Build

import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.utils.Utils

internal class SendRegistrationIdParams(private val registrationId: String, private val context: Context)
    : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        add("token", registrationId)
        // The OS release and model come from Build each time invoke runs, and context is used only
        // to look up the app name and version.
        add("osVersion", Build.VERSION.RELEASE)
        add("model", Build.MODEL)
        add("appVersion", Utils.getAppNameVersion(context))
    }
}
