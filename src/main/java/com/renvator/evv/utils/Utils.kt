/*
 * Stateless helpers shared across the app: locale-aware date and time formatting, calendar-day
 * comparisons, distance in miles between coordinates, version strings, storage paths,
 * character-class checks, phone formatting, and intents that open the dialer, app settings or a
 * map app. Most date formatters read currentLocale on every call and build a new formatter each
 * time, so a locale change in Settings shows up on the next call with nothing to reset. Formatters
 * return an empty string for a null date, and the nullable comparison helpers return false for it.
 */
package com.renvator.evv.utils

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.managers.Settings
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.Patient
import java.io.File
import java.text.DateFormatSymbols
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Utils {
    /**
     * Falls back to English when Settings holds no locale. As a getter it is looked up again on
     * each read rather than cached.
     */
    val currentLocale: Locale
        get() = Settings.shared(App.context()).locale ?: Locale.ENGLISH

    fun formatDate(value: Date?): String {
        if (value == null) return ""
        return SimpleDateFormat("MMM dd, yyyy", currentLocale).format(value)
    }

    /**
     * Formats in UTC with a literal Z, e.g. 14:05:09 in a UTC-5 zone prints as T19:05:09Z. Without
     * the UTC zone the Z would label local time.
     */
    fun formatDateLong(value: Date?): String {
        if (value == null) return ""
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", currentLocale)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(value)
    }

    /**
     * A zone is required here because an Instant has no year or hour fields on its own, and
     * formatting it without one throws.
     */
    fun formatInstanceLong(value: Instant?): String {
        if (value == null) return ""
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneId.of("UTC")).format(value)
    }

    fun formatDateWithWeekday(value: Date?): String {
        if (value == null) return ""
        return SimpleDateFormat("EEEE, MMMM dd, yyyy", currentLocale).format(value)
    }

    fun formatDateOnlyWeekday(value: Date?): String {
        if (value == null) return ""
        return SimpleDateFormat("EEEE", currentLocale).format(value)
    }

    /**
     * Twelve-hour time, e.g. 13:07 prints as 1:07 PM in English.
     */
    fun formatTimeWithoutSeconds(value: Date?): String {
        if (value == null) return ""
        return SimpleDateFormat("h:mm a", currentLocale).format(value)
    }

    fun formatTimeWithSeconds(value: Date?): String {
        if (value == null) return ""
        return SimpleDateFormat("h:mm:ss a", currentLocale).format(value)
    }

    fun formatBirthday(value: Date?): String {
        if (value == null) return ""
        return SimpleDateFormat("MM/dd/yyyy", currentLocale).format(value)
    }

    /**
     * Keeps at most two decimals and drops trailing zeros: 3.0 gives "3" and 3.456 gives "3.46".
     * The decimal separator follows the default locale.
     */
    fun formatInt(value: Double): String {
        val decimalFormat = DecimalFormat("#.##")
        return decimalFormat.format(value)
    }

    fun hasLocationPermission(context: Context): Boolean {
        // Runtime permissions start at API 23, so older devices return true. From M on, both
        // coarse and fine location must be granted.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true
        else {
            (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * The Location objects exist only to reuse distanceTo, which returns meters as a Float; "A"
     * and "B" are just provider labels.
     */
    fun distance(coordinate1: Coordinate, coordinate2: Coordinate): Double {
        val location1 = Location("A")
        val location2 = Location("B")
        location1.latitude = coordinate1.latitude
        location1.longitude = coordinate1.longitude
        location2.latitude = coordinate2.latitude
        location2.longitude = coordinate2.longitude
        return meterToMile(location1.distanceTo(location2))
    }

    private fun meterToMile(meters: Float): Double {
        // 1609.344 meters make one international mile, so 3218.688 m gives 2.0. The division is
        // done in Float before widening.
        return (meters / 1609.344f).toDouble()
    }

    fun isToday(date: Date?): Boolean {
        if (date == null) return false
        val today = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Year, month and day are compared in the default time zone against the current time read
        // at this call.
        return today[Calendar.YEAR] == calendar[Calendar.YEAR] &&
                today[Calendar.MONTH] == calendar[Calendar.MONTH] &&
                today[Calendar.DAY_OF_MONTH] == calendar[Calendar.DAY_OF_MONTH]
    }

    /**
     * All three dates are cut to local midnight, so the range covers the seven days before today
     * through today inclusive. E.g. on the 10th, any hour of the 3rd through the 10th returns
     * true, and later dates return false.
     */
    fun isFromThisWeek(date: Date): Boolean {
        val today = Calendar.getInstance()
        val sevenDaysAgo = Calendar.getInstance()
        sevenDaysAgo.add(Calendar.DAY_OF_YEAR, -7)
        val currentDate = removeTimeFrom(today.time)
        val targetDate = removeTimeFrom(sevenDaysAgo.time)
        val day = removeTimeFrom(date)
        return day >= targetDate && day <= currentDate
    }

    private fun removeTimeFrom(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // HOUR_OF_DAY clears the AM/PM half as well, which HOUR would not.
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.time
    }

    /**
     * Returns an empty string without a context. Production shows only versionName; other
     * environments add the version code and the lowercased environment name, e.g. 2.3.1(45) (qa)
     * for an environment whose toString is QA.
     */
    fun getAppNameVersion(context: Context?): String {
        val pm = context?.packageManager
        val packageInfo = if (context != null && pm != null) {
            pm.getPackageInfo(context.packageName, 0)
        } else {
            null
        }

        val env = Configuration.currentEnvironment
        return when {
            packageInfo == null -> ""

            // versionName is nullable in the platform API, so this throws if the package defines
            // none.
            env.isProduction -> packageInfo.versionName!!

            else -> {
                val versionName = packageInfo.versionName
                // PackageInfoCompat reads the long version code on API 28+ and the int versionCode
                // below that.
                val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
                val envString = env.toString().lowercase(Locale.getDefault())
                "$versionName($versionCode) ($envString)"
            }
        }
    }

    fun getVersionCode(context: Context): Long {
        return PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(
                context.packageName, 0
            )
        )
    }

    /// e.g.: getLastComponent("https://www.google.com/storageapi?test=1") return "storageapi"
    fun getLastComponent(path: String): String {
        // The query is only stripped after a slash is found. Input with no slash comes back
        // unchanged, query included, and a trailing slash yields an empty string.
        var returnPath = path
        val i = returnPath.lastIndexOf('/')
        if (i != -1) {
            returnPath = returnPath.substring(i + 1)

            val questionMarkIndex = returnPath.indexOf('?')
            if (questionMarkIndex != -1) {
                returnPath = returnPath.substring(0, questionMarkIndex)
            }
        }
        return returnPath
    }

    fun getStoragePath(fileName: String, extension: String, context: Context): String {
        // An empty string means external storage is not mounted, so callers must check for it
        // before creating a file.
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            // Image extensions go to the app-specific Pictures directory, and everything else goes
            // to the root of the app's external files.
            if (ExtensionUtils.isImage(extension)) {
                File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName).path
            } else {
                File(context.getExternalFilesDir(null), fileName).path
            }
        } else ""
    }

    fun shortNameOfPatients(patients: List<Patient>): String {
        if (patients.isEmpty()) {
            return ""
        }

        // E.g. three patients give the first patient's full name followed by " + 2".
        return if (patients.size == 1) patients[0].fullName else
            patients[0].fullName + " + " + (patients.size - 1)
    }

    fun isSameDay(a: Date?, b: Date?): Boolean {
        return a != null && b != null && isSameDay(a.time, b.time)
    }

    /**
     * Both epoch-millisecond values are read as calendar days in the default time zone.
     */
    fun isSameDay(a: Long, b: Long): Boolean {
        val c1 = Calendar.getInstance().apply { timeInMillis = a }
        val c2 = Calendar.getInstance().apply { timeInMillis = b }
        return c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
    }

    fun openDial(activity: FragmentActivity, number: String) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. A device with no dialer throws ActivityNotFoundException, which is shown as an
        // error.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            MessageBox.showError(
                activity, activity.getString(R.string.message_missing_dial_app)
            )
        }
    }

    /**
     * Only the year is compared with the current year, in the default time zone.
     */
    fun isSameYear(date: Date?): Boolean {
        if (date == null) return false
        val today = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        calendar.time = date
        return today[Calendar.YEAR] == calendar[Calendar.YEAR]
    }

    fun formatSimpleDate(date: Date?): String {
        if (date == null) {
            return ""
        }
        return SimpleDateFormat("MMM dd", currentLocale).format(date)
    }

    // Months whose full name is used instead of the abbreviation
    private val shortMonths: List<Int> =
        listOf(Calendar.MARCH, Calendar.APRIL, Calendar.MAY, Calendar.JUNE, Calendar.JULY)

    /**
     * Months in shortMonths use the full name and others the abbreviation, e.g. in English a June
     * date prints as "June 05" and a September date as "Sep 05".
     */
    fun newFormatSimpleDate(date: Date?): String {
        if (date == null) return ""

        val calendar = Calendar.getInstance()
        calendar.time = date
        if (shortMonths.contains(calendar[Calendar.MONTH])) {
            return SimpleDateFormat("MMMM dd", currentLocale).format(date)
        }
        return SimpleDateFormat("MMM dd", currentLocale).format(date)
    }

    fun newFormatFullDateTime(date: Date?): String {
        if (date == null) return ""

        val calendar = Calendar.getInstance()
        calendar.time = date
        // The patterns begin with a space, so the result does too. AM/PM comes from
        // generateSimpleDateFormat.
        if (shortMonths.contains(calendar[Calendar.MONTH])) {
            return generateSimpleDateFormat(" MMMM dd, yyyy, h:mm a").format(date)
        }
        return generateSimpleDateFormat(" MMM dd, yyyy, h:mm a").format(date)
    }

    /**
     * Overrides the locale's AM/PM markers, so the "a" field always prints AM or PM while month
     * and day names still follow currentLocale.
     */
    fun generateSimpleDateFormat(pattern: String): SimpleDateFormat {
        val formatter = SimpleDateFormat(pattern, currentLocale)
        val symbols: DateFormatSymbols = DateFormatSymbols(currentLocale)
        symbols.amPmStrings = arrayOf(
            "AM", "PM"
        )
        formatter.setDateFormatSymbols(symbols)
        return formatter
    }

    fun formatDate(pattern: String, date: Date?): String {
        if (date == null) return ""
        // The pattern is used as given, and an invalid one makes SimpleDateFormat throw
        // IllegalArgumentException.
        return SimpleDateFormat(pattern, currentLocale).format(date)
    }

    fun openAppSettingsScreen(context: Context) {
        val intent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
                context.packageName, null)
        )
        // NEW_TASK lets this be started from a context that is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun isOnlyLettersAndSpaces(string: String): Boolean {
        // An empty string returns true because the loop never runs. isSpaceChar accepts Unicode
        // space separators but not tabs or newlines.
        var i = 0
        val charList = string.toCharArray()
        while (i < charList.size) {
            val c = Character.codePointAt(charList, i)
            if (!(Character.isLetter(c) || Character.isSpaceChar(c))) return false
            i++
        }
        return true
    }

    /**
     * Letters and digits from any script pass, e.g. accented letters. An empty string returns
     * true.
     */
    fun isAlphanumeric(string: String): Boolean {
        var i = 0
        val charList = string.toCharArray()
        while (i < charList.size) {
            val c = Character.codePointAt(charList, i)
            if (!(Character.isLetter(c) || Character.isDigit(c))) return false
            i++
        }
        return true
    }

    fun isOnlyAlphanumericAndSpace(string: String): Boolean {
        var i = 0
        val charList = string.toCharArray()
        while (i < charList.size) {
            val c = Character.codePointAt(charList, i)
            // Letters, digits and Unicode space separators pass, and an empty string returns true.
            if (!(Character.isLetter(c) || Character.isDigit(c) || Character.isSpaceChar(c))) return false
            i++
        }
        return true
    }

    fun isOnlyAlphabeticAndSpace(string: String): Boolean {
        var i = 0
        val charList = string.toCharArray()
        while (i < charList.size) {
            val c = Character.codePointAt(charList, i)
            if (!(Character.isLetter(c) || Character.isSpaceChar(c))) return false
            i++
        }
        return true
    }

    fun changeDrawableColor(drawable: Drawable, newColor: Int): Drawable {
        // mutate() gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource. SRC_IN keeps the alpha shape and replaces the color.
        drawable.mutate()
        drawable.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
        return drawable
    }

    /**
     * Reformats only when every char is a digit; otherwise the input comes back unchanged. E.g.
     * 5551234567 becomes (555) 123-4567, extra digits go into the last group, and fewer than seven
     * digits fail the regex and stay as they are.
     */
    fun formatPhone(phone: String): String {
        val nums = StringBuilder()
        phone.forEach {
            if (it.isDigit()) nums.append(it)
        }
        val numsString = nums.toString()

        var formatted = phone
        if (phone.length == numsString.length) {
            formatted = Regex("(\\d{3})(\\d{3})(\\d+)").replaceFirst(numsString, "($1) $2-$3")
        }

        return formatted
    }

    /**
     * Appends a red asterisk span and then builds contentDescription from the text plus the
     * localized "required" word, so screen readers announce the field as required. Calling it
     * twice adds a second asterisk.
     */
    fun TextView.setRequiredTo(context: Context): TextView {
        val asterisk = SpannableString("*").apply {
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.redColorBright
                    )
                ), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        this.append(asterisk)
        val required = context.getString(R.string.required)
        contentDescription = "${this.text} $required"
        return this
    }

    fun openMapApp(coordinate: Coordinate?, activity: FragmentActivity) {
        // A null coordinate shows an error and sends no analytics event.
        if (coordinate == null) {
            MessageBox.showError(activity, activity.getString(R.string.message_address_not_found))
            return
        }

        // The event is sent before launch, so it is recorded even when no map app opens.
        GATracker.default.send(Events.View.openNavigation())
        // Locale.US keeps a period as the decimal point; a comma would collide with the comma that
        // separates latitude from longitude.
        val uri = String.format(
            Locale.US, "google.navigation:q=%f,%f",
            coordinate.latitude, coordinate.longitude
        )
        val gmmIntentUri = Uri.parse(uri)
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // The intent is limited to the single package named in resources. If that app is missing,
        // startActivity throws, and the error is shown below.
        mapIntent.setPackage(activity.getString(R.string.maps_package_name))

        try {
            activity.startActivity(mapIntent)
        } catch (e: Exception) {
            MessageBox.showError(
                activity,
                activity.getString(R.string.message_install_maps),
                activity.getString(R.string.message_maps_not_found)
            )
        }
    }
}
