/*
 * Gives Gson the full ArrayList<String> type for parsing JSON string lists.
 */
package com.renvator.evv.managers

import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken keeps the generic argument despite type erasure.
 */
class RequiredActionsListType : TypeToken<ArrayList<String>>()
