/*
 * Represents a message between two users, parsed from JSON and carried through Parcels. Each of
 * the three optional users is written as a 0/1 presence flag, followed by the nested User fields
 * only when the user is present. The dates go through writeSerializable. Creator reads in exactly
 * the same order, so writeToParcel and createFromParcel must change together. LIST_PARSER wraps
 * PARSER to read a "messages" list via ListResult.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import java.util.Date

class UserMessage(val fromUser: User?, val toUser: User?,
                  var readByUserId: User?, var readTimestamp: Date?, val id: String, val content: String,
                  val sentDate: Date) : Parcelable {

    /**
     * A message counts as read whenever a reader user is set; readTimestamp is not checked.
     */
    fun hasRead(): Boolean {
        return readByUserId != null
    }

    class User(val id: String, val fullName: String, val firstName: String, val lastName: String, val email: String?) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = Creator()

            val PARSER: (JsonHelper) -> User = {
                User(
                        it.readString("id"),
                        it.readString("fullName"),
                        it.readString("firstName"),
                        it.readString("lastName"),
                        it.readString("email"))
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The field order must match Creator.createFromParcel, which asserts non-null on every
         * value except the last one, email.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(fullName)
            dest.writeString(firstName)
            dest.writeString(lastName)
            dest.writeString(email)
        }

        class Creator : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User {
                return User(
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString()!!,
                        source.readString())
            }

            override fun newArray(size: Int): Array<out User?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes a 0 marker for a missing user, or a 1 followed by that user's fields, so the
        // reader knows whether a nested User follows.
        if (fromUser == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            fromUser.writeToParcel(dest, flags)
        }

        if (toUser == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            toUser.writeToParcel(dest, flags)
        }

        if (readByUserId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            readByUserId?.writeToParcel(dest, flags)
        }

        // The dates are Serializable. readTimestamp may be null, while sentDate is read back with
        // a non-null cast.
        dest.writeSerializable(readTimestamp)
        dest.writeString(id)
        dest.writeString(content)
        dest.writeSerializable(sentDate)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()

        /**
         * readDate("sentDate")!! throws if the date is missing, so a message without a sentDate
         * fails to parse.
         */
        val PARSER: (JsonHelper) -> UserMessage = {
            UserMessage(
                    it.readObject(User.PARSER, "fromUser"),
                    it.readObject(User.PARSER, "toUser"),
                    it.readObject(User.PARSER, "readByUserId"),
                    it.readDate("readTimestamp"),
                    it.readString("id"),
                    it.readString("content"),
                    it.readDate("sentDate")!!
            )
        }

        val LIST_PARSER = ListResult.createParser(UserMessage.PARSER, "messages")
    }

    class Creator : Parcelable.Creator<UserMessage> {
        override fun createFromParcel(source: Parcel): UserMessage {
            // Each flag read decides whether the next values are a User. The three arguments must
            // therefore be evaluated left to right, matching the fromUser, toUser, readByUserId
            // order in writeToParcel.
            return UserMessage(
                    if (source.readInt() == 0) null else User.CREATOR.createFromParcel(source),
                    if (source.readInt() == 0) null else User.CREATOR.createFromParcel(source),
                    if (source.readInt() == 0) null else User.CREATOR.createFromParcel(source),
                    source.readSerializable() as Date?,
                    source.readString()!!,
                    source.readString()!!,
                    source.readSerializable() as Date)
        }

        override fun newArray(size: Int): Array<UserMessage?> {
            return arrayOfNulls(size)
        }
    }
}
