package com.renvator.evv.viewmodels

import android.content.Context

import com.renvator.evv.managers.AccountManager

/**
 * Resolves the id of the signed-in user; fails if no user is signed in.
 */
internal object CurrentUserIdResolver : ((Context) -> String) {
    /**
     * Throws NullPointerException when no user is signed in and currentUser is null.
     */
    override fun invoke(context: Context): String = AccountManager.shared(context).currentUser!!.id
}
