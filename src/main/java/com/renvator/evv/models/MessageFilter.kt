package com.renvator.evv.models

import android.content.Context
import com.renvator.evv.R

/**
 * Lists the message filter choices, including CANCEL, and maps each one to a localized label.
 */
enum class MessageFilter {
    UNREAD, READ, ALL_MESSAGES,CANCEL;


    /**
     * The when covers all four constants, so a constant added without a label will not compile.
     */
    fun format(context: Context): String = when(this){
        MessageFilter.UNREAD -> context.getString(R.string.text_unread)
        MessageFilter.READ -> context.getString(R.string.text_read)
        MessageFilter.ALL_MESSAGES -> context.getString(R.string.text_all)
        MessageFilter.CANCEL -> context.getString(R.string.action_cancel)
    }

}
