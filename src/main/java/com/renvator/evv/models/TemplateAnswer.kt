/*
 * Represents an answer template with a body, an optional reflexive question id and an optional
 * list of Answer entries, built from JSON or moved through a Parcel. The parcel layout is id,
 * body, reflexiveQuestionId, then a 0 or 1 flag for whether answers is null, then the count and
 * each Answer in turn, and CREATOR reads it back in that exact order. Building through the
 * constructor, by either path, runs init, which sets answer to the first list entry.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class TemplateAnswer(override val id: String,
                     val body: String,
                     val reflexiveQuestionId: String?,
                     val answers: List<Answer>?) : Entity, Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TemplateAnswer> {
            override fun createFromParcel(parcel: Parcel): TemplateAnswer {
                val id = parcel.readString()!!
                val body = parcel.readString()!!
                val reflexiveQuestionId = parcel.readString()
                val answersIsNotNull = parcel.readInt()

                var answers: ArrayList<Answer>? = null

                // The flag keeps null apart from empty: an empty list writes 1 and then size 0, so
                // it reads back as an empty ArrayList and not as null.
                if(answersIsNotNull != 0) {
                    val answersSize = parcel.readInt()

                    answers = ArrayList()

                    for (i in 0..answersSize - 1) {
                        answers.add(Answer.CREATOR.createFromParcel(parcel))
                    }
                }

                return TemplateAnswer(id, body, reflexiveQuestionId, answers)
            }

            override fun newArray(size: Int): Array<TemplateAnswer?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER = { json: JsonHelper ->
            TemplateAnswer(json.readString("id"),
                    json.readString("body"),
                    json.readString("reflexiveQuestionId"),
                    json.readList(Answer.PARSER, "answers")
            )
        }

    }


    var answer: Answer? = null

    init {
        // For answers [a, b], answer becomes a; for a null or empty list, answer stays null.
        answer = if (answers?.isEmpty() ?: true) null else answers!![0]
    }


    // The stored value is written by the setter but the getter always derives it from reflexiveQuestionId
    var haveReflexiveQuestion: Boolean = false
        get() = !TextUtils.isEmpty(reflexiveQuestionId)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(body)
        out.writeString(reflexiveQuestionId)

        if (answers == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(answers.size)
            for (item in answers) {
                item.writeToParcel(out, flags)
            }
        }
    }

}
