/*
 * Declares the app's color palette as Compose Color constants written as 0xAARRGGBB, and builds
 * from part of it the Material light color set that the theme uses. Many role and status colors
 * are set from earlier constants rather than literals. A change to a base value such as redColor,
 * greenColor or lateColor therefore spreads to every name chained to it.
 */
package com.renvator.evv.composables.theme

import androidx.compose.material.lightColors
import androidx.compose.ui.graphics.Color

/*
* Primary colors.
* */
val bluePrimaryColor = Color(0xFF044973)
val blueEdit = Color(0xFF003B5C)
val bluePrimaryDarkColor = Color(0xFF002247)
/**
 * The leading byte is alpha: 0x19 is 25 of 255, about 10% opacity, so this is a faint tint over
 * whatever lies behind it.
 */
val bluePrimaryLightColor = Color(0x190076A8)
val blueDisabledColor = Color(0x883C7DBC)

/*
* Secondary colors
* */
val greenDarkColor = Color(0xFF068217)
val greenColor = Color(0xFF5A8126)
val greenLightColor = Color(0xFF39B54A)

val redColor = Color(0xFFC90A00)
val redDisabledColor = Color(0x79C90000)
val lateColor = Color(0xFFA16C02)
val slateColor = Color(0xFF333333)
val textColorLightGray = Color(0xFF666666)



var black                = Color(0xFF000000)
var transparent          = Color(0x00000000)
val warning_background   = Color(0xFFFFF8E8)
val warning_border = Color(0xFFF5A503)

/**
 * lightColors sets only these five slots, and every other Material slot keeps the library's light
 * default.
 */
val appColors = lightColors(
    primary = bluePrimaryColor,
    primaryVariant = bluePrimaryLightColor,
    secondary = greenColor,
    surface = Color(0xFFE2E2E2),
    onSurface = Color(0xFF2A2A2A)
)



val visitItemColor = Color(0x8DD5E9FF)
val currentVisitItemColor = Color(0x266CA03A)
val nowLineColor = redColor
val refreshIndicatorColor = greenColor
val greyLightColor = Color(0xFFF6F6F6)
val greySemiLightColor = Color(0xFFCCCCCC)
val greyColor = Color(0xFF8C8C8C)
val backgroundGreyColor = Color(0xFFF2F2F2)
val secondaryTextColor = Color(0xFF767676)
val invalidValueTextColor = nowLineColor
val fieldActiveBorderColor = Color(0xFF347E9E)
/**
 * These resolve through aliases: the complete and in-progress statuses end at greenColor, every
 * late status ends at lateColor, and statusMissedColor ends at redColor.
 */
val statusCompleteColor = refreshIndicatorColor
val statusCompleteLateColor = lateColor
val statusInProgressColor = statusCompleteColor
val statusInProgressLateColor = statusCompleteLateColor
val statusNotStartedColor = greyColor
val statusNotStartedLateColor = statusInProgressLateColor
val statusMissedColor = invalidValueTextColor
val statusUnableToCompleteColor = statusNotStartedColor
