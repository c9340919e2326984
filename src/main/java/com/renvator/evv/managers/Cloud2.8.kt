package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.evv.models.Note
import com.renvator.evv.models.PendingNote
import com.renvator.evv.models.Physician
import com.renvator.evv.models.SavedCarePlan

object Cloud2 {
  //
  // region visits
  //
  object VisitRepository {
    /**
     * Pages hold 20 links. keyword is put into the params even when it is null.
     */
    suspend fun getPhysicians(
      context: Context,
      providerId: String,
      recipientId: String,
      page: Int,
      keyword: String?
    ): List<Physician> {
      return try {
        return Cloud2
          .with(context, "recipients/refPhysicians/link/searchLinks?page=$page&size=20")
          .method(HttpMethod.POST)
          .params {
            put("providerId", providerId)
            put("recipientId", recipientId)
            put("keyword", keyword)
          }.applyRequiredActions(context)
          .getResponseAsync(Physician.LIST_PARSER)
          .items
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    /**
     * Pages hold 20 notes, newest first by createdTimestamp.
     */
    suspend fun getNotes(context: Context, recipientId: String, page: Int): List<Note> {
      return try {
        return Cloud2
          .with(context, "visits/notes/search?page=$page&size=20&sort=createdTimestamp,desc")
          .method(HttpMethod.POST)
          .params {
            put("recipientId", recipientId)
          }.applyRequiredActions(context)
          .getResponseAsync(Note.LIST_PARSER)
          .items
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    suspend fun createNote(
      context: Context,
      recipientId: String,
      content: String,
      type: String,
      visitId: String,
      providerId: String,
      savedCarePlan: SavedCarePlan? = null
    ): Note {
      return try {
        Cloud2
          .with(context, "visits/notes")
          .method(HttpMethod.POST)
          .params {
            put("visitId", visitId)
            put("recipientId", recipientId)
            put("providerId", providerId)
            put("content", content)
            put("type", type)
          }.applyRequiredActions(context)
          .getResponseAsync(Note.PARSER)
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    suspend fun createNoteWithOfflineSupport(context: Context, pendingNote: PendingNote): Note {
      return try {
        // When the user has chosen to work offline, no request is sent. A synthetic 500 is thrown
        // instead, so callers and the catch below handle it exactly like a real server error.
        if (Settings.shared(context).isOfflineByUser())
          throw HttpStatusException("Internal Server Error", 500)

        Cloud2
          .with(context, "visits/notes")
          .method(HttpMethod.POST)
          .setParameter(pendingNote).applyRequiredActions(context)
          .getResponseAsync(Note.PARSER)
      } catch (e: Exception) {
        // Every failure, including the offline case above, goes through this check and is then
        // rethrown unchanged.
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    /**
     * Only recipientId, content and type are sent with the PATCH; the note is identified by noteId
     * in the path.
     */
    suspend fun updateNote(
      context: Context,
      noteId: String,
      recipientId: String,
      content: String,
      type: String
    ): Note {
      return try {
        Cloud2
          .with(context, "visits/notes/$noteId")
          .method(HttpMethod.PATCH)
          .params {
            put("recipientId", recipientId)
            put("content", content)
            put("type", type)
          }.applyRequiredActions(context)
          .getResponseAsync(Note.PARSER)
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }

    /**
     * No parser is given, so this returns the response as a String rather than a Note.
     */
    suspend fun deleteNote(context: Context, noteId: String): String {
      return try {
        Cloud2
          .with(context, "visits/notes/$noteId")
          .method(HttpMethod.DELETE).applyRequiredActions(context)
          .getResponseAsync()
      } catch (e: Exception) {
        checkIfVisitsServiceIsDownWithException(context, e)
        throw e
      }
    }
  }

}
