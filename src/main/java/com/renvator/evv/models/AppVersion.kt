/*
 * Holds a release record read from JSON and decides how its dotted version text ranks against
 * another version string. PARSER builds an instance from a JsonHelper. compareTo turns both
 * strings into Component triples and orders them by major, then minor, then build.
 */
package com.renvator.evv.models

import android.os.Parcelable
import android.text.TextUtils
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import kotlinx.parcelize.Parcelize

@Parcelize
class AppVersion(val id: Int, val versionName: String, val platform: String, val mandatory: Boolean) : Parcelable {

    /**
     * Only the sign of the result matters: "1.2" against "1.10" gives minor 2 - 10 = -8, so this
     * version is older. An empty string throws IllegalArgumentException, and a non-numeric part
     * throws from toInt.
     */
    fun compareTo(versionName: String) = Component.parse(this.versionName).compareTo(Component.parse(versionName))

    class Component(val major: Int, val minor: Int, val build: Int) : Comparable<Component> {

        // Returns a difference, not -1/0/1: 2.0.0 against 1.9.9 gives 1 from the major parts,
        // without looking at minor or build.
        override fun compareTo(other: Component) = if (major == other.major) {
            if (minor == other.minor) {
                build - other.build
            } else {
                minor - other.minor
            }
        } else {
            major - other.major
        }

        override fun toString(): String = "$major.$minor.$build"

        companion object {
            fun parse(versionInfo: String): Component {
                if (TextUtils.isEmpty(versionInfo)) {
                    throw IllegalArgumentException("versionInfo is empty")
                }
                // Missing parts default to 0, so "3" parses as 3.0.0 and "3.1" as 3.1.0.
                val nums = versionInfo.split(".")
                val count = nums.size
                return when (count) {
                    0 -> throw IllegalArgumentException("versionInfo is empty")
                    1 -> Component(nums[0].toInt(), 0, 0)
                    2 -> Component(nums[0].toInt(), nums[1].toInt(), 0)
                    // extra parts beyond the build number are ignored
                    else -> Component(nums[0].toInt(), nums[1].toInt(), nums[2].toInt())
                }
            }
        }
    }

    companion object {
        val PARSER = { helper: JsonHelper ->
            AppVersion(
                helper.readInteger("id"),
                helper.readString("version"),
                helper.readString("platform"),
                helper.readBoolean("mandatory")
            )
        }
    }
}
