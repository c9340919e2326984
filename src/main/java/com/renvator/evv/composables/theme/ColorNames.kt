/*
 * Re-exports each lower-case theme colour under a capitalised name. The vals copy their value
 * once, when this file's class is initialised.
 */
package com.renvator.evv.composables.theme

// The colours of Color.kt under the capitalised names that some screens import. They sit in their
// own file because a top-level val's getter in the same file would clash on the JVM
// (slateColor and SlateColor both compile to getSlateColor()).
val BackgroundGreyColor = backgroundGreyColor
val BlueDisabledColor = blueDisabledColor
val BluePrimaryColor = bluePrimaryColor
val GreenColor = greenColor
val GreenLightColor = greenLightColor
val GreyColor = greyColor
val GreySemiLightColor = greySemiLightColor
val RedColor = redColor
val SecondaryTextColor = secondaryTextColor
val SlateColor = slateColor
val TextColorLightGray = textColorLightGray
/**
 * A getter, not an initialiser: Transparent reads transparent on every access instead of keeping a
 * copied value.
 */
val Transparent get() = transparent
