/*
 * Loads bundled Lato and Montserrat font resources, wraps each one in its own FontFamily, and
 * fills the Material Typography slots that AppTheme installs. Montserrat serves the h1 to h6
 * headings. Lato serves the subtitle, body, button, caption and overline text. Sizes fall from 64
 * sp for h1 to 12 sp for overline.
 */
package com.renvator.evv.composables.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.renvator.evv.R

/**
 * Each Font is declared with the default normal weight and style, so bold or italic rendering
 * comes from which resource file is loaded.
 */
private val fontLatoRegular = Font(R.font.lato_regular)
private val fontLatoBold  = Font(R.font.lato_bold)
private val fontLatoBoldItalic = Font(R.font.lato_bold_italic)
private val fontLatoItalic = Font(R.font.lato_italic)

private val fontMontserratBold = Font(R.font.montserrat_bold)
private val fontMontserratSemiBold = Font(R.font.montserrat_semi_bold)

/**
 * Each family holds a single Font, so a style picks its weight and italic by choosing the family
 * rather than by setting fontWeight.
 */
private val latoRegular =        FontFamily(fontLatoRegular)
private val latoBold =  FontFamily(fontLatoBold)
private val latoBoldItalic = FontFamily(fontLatoBoldItalic)
private val latoItalic = FontFamily(fontLatoItalic)

private val montserratBold = FontFamily(fontMontserratBold)
private val montserratSemiBold = FontFamily(fontMontserratSemiBold)


/**
 * Slots not named here keep the Typography defaults. Only subtitle1 and caption set a color. The
 * other styles leave it unspecified, so text drawn with them takes the color supplied by its
 * surroundings.
 */
val appTypography = Typography(
    /*Big Number*/
    h1 = TextStyle(fontSize = 64.sp, fontFamily = montserratSemiBold),
    /*h2 Pages Title*/
    h2 = TextStyle(fontSize = 48.sp, fontFamily = montserratSemiBold),
    /*h3 Main Page Title*/
    h3 = TextStyle(fontSize = 32.sp, fontFamily = montserratBold),
    /*h4 Addresses/Integrations Titles*/
    h4 = TextStyle(fontSize = 24.sp, fontFamily = montserratBold),
    /*Form Title/ Dashboard Headline /BotomBar Headline*/
    h5 = TextStyle(fontSize = 20.sp, fontFamily = montserratBold),
    /*Sequences headline*/
    h6 = TextStyle(fontSize = 18.sp, fontFamily = montserratBold),
    /*Repeating Module Title / Save Dialog Headline*/
    subtitle1 = TextStyle(fontSize = 16.sp, fontFamily = latoBold, color = slateColor),
    /*Tip Title*/
    subtitle2 = TextStyle(fontSize = 14.sp, fontFamily = latoBold),
    /*Body Text*/
    body1 = TextStyle(fontSize = 16.sp, fontFamily = latoRegular),
    /*Secondary Body*/
    body2 = TextStyle(fontSize = 14.sp, fontFamily = latoRegular),
    /*button text*/
    button = TextStyle(fontSize = 18.sp, fontFamily = latoBold),
    /*caption*/
    caption = TextStyle(fontSize = 16.sp, fontFamily = latoBoldItalic, color = secondaryTextColor),
    /* Bootom Bar EV Info text*/
    overline = TextStyle(fontSize = 12.sp, fontFamily = latoRegular)
)
