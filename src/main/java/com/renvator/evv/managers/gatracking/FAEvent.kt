/*
 * Pairs an analytics event name with an optional parameter bundle.
 */
package com.renvator.evv.managers.gatracking

import android.os.Bundle

class FAEvent(val event: String, val data: Bundle?)
