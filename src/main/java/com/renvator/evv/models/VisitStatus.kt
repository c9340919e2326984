/*
 * Holds a visit's status as an id string plus description. Boolean checks compare that id with
 * fixed constants, and format turns the status and a Visit's times into a localized label.
 * Instances come from JSON through PARSER or from a Parcel through CREATOR, read in the order
 * writeToParcel writes them.
 */
package com.renvator.evv.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.evv.R

import java.util.Date

data class VisitStatus(
	/**
	 * Empty id stands for "Not Started"!
	 * @see [NOT_STARTED]
	 */
	val id: String,

	val description: String
) : Parcelable {
	companion object {

		const val NOT_STARTED = ""

		const val IN_PROGRESS = "IN_PROGRESS"

		const val COMPLETED = "COMPLETED"

		const val UNABLE_TO_COMPLETE = "UNABLE_TO_COMPLETE"

		@JvmField
		val CREATOR: Parcelable.Creator<VisitStatus> = object : Parcelable.Creator<VisitStatus> {
			override fun createFromParcel(parcel: Parcel): VisitStatus {
				return VisitStatus(parcel.readString()!!, parcel.readString()!!)
			}

			override fun newArray(size: Int): Array<VisitStatus?> {
				return arrayOfNulls(size)
			}
		}

		val PARSER: (JsonHelper) -> VisitStatus = { helper: JsonHelper ->
			VisitStatus(helper.readString("id"), helper.readString("description"))
		}
	}

	val isInProgress: Boolean
		get() = IN_PROGRESS == id

	/**
	 * An empty id counts as upcoming, so this holds for both not started and in progress.
	 */
	val isUpComingOrInProgress: Boolean
		get() = TextUtils.isEmpty(id) || IN_PROGRESS == id

	val isNotStarted: Boolean
		get() = TextUtils.isEmpty(id)

	val isCompleted: Boolean
		get() = COMPLETED == id

	val isCancelled: Boolean
		get() = UNABLE_TO_COMPLETE == id

	fun format(context: Context, visit: Visit, pending: Boolean?): String {
		val now = Date()
		// visitStartLateTime is in minutes
		val lateMs = visit.visitStartLateTime * 60000L
		// The grace applies to both start and end. For example, visitStartLateTime 15 gives lateMs
		// 900000, so a 9:00–10:00 visit counts as late after 9:15 and missed after 10:15; one in
		// progress is late when it started after 9:15.
		val stringId = when (id) {
			// An in-progress visit with no recorded startTime is measured by the current time, so
			// it turns late once the grace after the scheduled start has passed.
			IN_PROGRESS -> if ((visit.startTime ?: now).time <= visit.scheduledStartTime.time + lateMs) R.string.visit_status_inprogress else R.string.visit_status_inprogress_late
			// Completion is late only when endTime is known and falls after the scheduled end plus
			// the grace; a null endTime counts as on time.
			COMPLETED -> if (visit.endTime != null && visit.endTime!!.time > visit.scheduledEndTime.time + lateMs) R.string.visit_status_completed_late else R.string.visit_status_completed
			UNABLE_TO_COMPLETE -> R.string.visit_status_unable2complete
			else -> when {
				// Any other id, including empty or unknown values, is judged by the clock: not
				// started until start plus grace, then late until end plus grace, then missed.
				now.time <= visit.scheduledStartTime.time + lateMs -> R.string.visit_status_not_started
				now.time > visit.scheduledStartTime.time + lateMs && now.time <= visit.scheduledEndTime.time + lateMs -> R.string.visit_status_not_started_late
				else -> R.string.visit_status_missed
			}
		}
		val label: String = context.getString(stringId)
		// Only an explicit true adds the pending suffix; false and null leave the label unchanged.
		return if (java.lang.Boolean.TRUE == pending) {
			"$label (${context.getString(R.string.text_pending)})"
		} else label
	}

	/*za parcelable*/
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(id)
		dest.writeString(description)
	}
}
