package com.renvator.evv.models.typecode

/**
 * An help center item.
 *
 * @param name the name of the visible help center item
 * @param htmlContent the html content of the help item
 * @param talkbackContent the contentDescription of talkback for disabled people
 * @param action the callback function on click
 */
class HelpCenterItem(
    var name : String,
    var hasAction : Boolean,
    var htmlContent : String = "",
    var talkbackContent : String = "",
    var action : () -> Unit = {}
)
