/*
 * Builds the rows of an in-app help center from string resources, returning a new list for each
 * screen. mainItems returns the top-level list, whose section rows launch WrapperActivity with a
 * section extra. Each of the other builders returns the inline entries of one section. Every
 * inline entry reads its description resource twice: generateContentWith wraps it in the
 * html_container template for rendering, and generateTalkbackContentWith strips its markup into
 * plain text for screen readers. Nothing is cached, so each call rereads the resources in the
 * context's current configuration, and a language change needs the list to be built again.
 */
package com.renvator.evv.utils

import android.content.Context
import android.content.Intent
import android.text.Html
import androidx.annotation.StringRes
import com.renvator.evv.R
import com.renvator.evv.fragments.SupportCenterFragment
import com.renvator.evv.models.typecode.HelpCenterItem

/**
 * Holds no state of its own. Every builder creates a fresh mutable list and hands it back typed as
 * a read-only List, so callers can rebuild whenever they need current strings.
 */
object SupportCenterData {

    /**
     * Uses the html_container resource as a java.util format string and puts the raw description
     * text in its argument slot. The description goes in unescaped, so its markup becomes part of
     * the page. For example, a container with one %s and a description of <b>Tap</b> yields the
     * container text with <b>Tap</b> where %s stood. The container may hold at most one argument
     * slot, because a second %s throws MissingFormatArgumentException. Any literal percent sign in
     * it must be written as %%.
     */
    private fun generateContentWith(@StringRes resource: Int, context: Context): String {
        // Context.getString returns the resource without its styling spans, so tags only reach the
        // page if the resource stores them in escaped form.
        return String.format(context.getString(R.string.html_container), context.getString(resource))
    }

    /**
     * Parses the same description as HTML and keeps only its characters: tags are dropped and
     * entities become the characters they name. It reads the bare resource rather than the wrapped
     * page, so nothing the container adds ever reaches the spoken text.
     */
    private fun generateTalkbackContentWith(@StringRes resource: Int, context: Context): String {
        return Html.fromHtml(context.getString(resource)).toString()
    }

    /**
     * Top-level list: one inline content item, then one row per section. Content items carry
     * htmlContent and talkbackContent. Section items carry only an action that opens
     * WrapperActivity.
     */
    fun mainItems(context: Context) : List<HelpCenterItem> {
        // Callers receive the items in insertion order. The location-services entry is therefore
        // always at index 0, and the six section rows follow in the order they are added below.
        val items = mutableListOf<HelpCenterItem>()

        // with(context) makes getString and startActivity resolve on the passed context. This
        // holds both while the list is built and later when an action runs, because each lambda
        // captures that same context for as long as the list lives.
        with(context) {
            val locationServicesTitle = getString(R.string.hpt_location_services)
            val locationServicesContent = generateContentWith(R.string.location_service_description, context)
            val locationServicesAccessibilityContent = generateTalkbackContentWith(R.string.location_service_description, context)
            // hasAction = false marks an entry whose text is shown in place. It supplies both the
            // HTML and the talkback form and no action.
            items.add(HelpCenterItem(locationServicesTitle, hasAction = false, htmlContent = locationServicesContent, talkbackContent = locationServicesAccessibilityContent))

            val messagesTitle = getString(R.string.hpt_messages)
            // The lambda runs only when invoked, so a fresh Intent is built on each tap, not once
            // here. startActivity is called without FLAG_ACTIVITY_NEW_TASK, so the context passed
            // to mainItems has to be an Activity, or the platform rejects the launch.
            val messagesAction: () -> Unit = {
                val intent = Intent(context, SupportCenterFragment.WrapperActivity::class.java).apply {
                    // Every section row sets this flag to true. The only extra that differs
                    // between the six rows is section.
                    putExtra("canGoBackPreviousScreen", true)
                    // The section constant and the extra keys are the only link between a row and
                    // its screen, so they must match whatever reads the "section" extra.
                    putExtra("section", SupportCenterFragment.SECTION_MESSAGES)
                }
                startActivity(intent)
            }
            // A section row passes only a title and an action. htmlContent and talkbackContent
            // keep whatever defaults HelpCenterItem declares for them.
            items.add(HelpCenterItem(messagesTitle, hasAction = true, action = messagesAction))

            val offlineModeTitle = getString(R.string.hpt_offline_mode)
            val offlineModeAction: () -> Unit = {
                val intent = Intent(context, SupportCenterFragment.WrapperActivity::class.java).apply {
                    putExtra("canGoBackPreviousScreen", true)
                    // Same launch as the messages row, with only the section constant changed. A
                    // new section row therefore needs a new constant as well as a new lambda.
                    putExtra("section", SupportCenterFragment.SECTION_OFFLINE_MODE)
                }
                startActivity(intent)
            }
            items.add(HelpCenterItem(offlineModeTitle, hasAction = true, action = offlineModeAction))

            val managingVisitsTitle = getString(R.string.hpt_managing_visits)
            val managingVisitsAction: () -> Unit = {
                val intent = Intent(context, SupportCenterFragment.WrapperActivity::class.java).apply {
                    putExtra("canGoBackPreviousScreen", true)
                    putExtra("section", SupportCenterFragment.SECTION_MANAGING_VISITS)
                }
                startActivity(intent)
            }
            items.add(HelpCenterItem(managingVisitsTitle, hasAction = true, action = managingVisitsAction))

            val recipientsTitle = getString(R.string.hpt_recipients)
            val recipientsAction: () -> Unit = {
                val intent = Intent(context, SupportCenterFragment.WrapperActivity::class.java).apply {
                    putExtra("canGoBackPreviousScreen", true)
                    putExtra("section", SupportCenterFragment.SECTION_RECIPIENTS)
                }
                startActivity(intent)
            }
            items.add(HelpCenterItem(recipientsTitle, hasAction = true, action = recipientsAction))

            val preferencesTitle = getString(R.string.hpt_preferences)
            val preferencesAction: () -> Unit = {
                val intent = Intent(context, SupportCenterFragment.WrapperActivity::class.java).apply {
                    putExtra("canGoBackPreviousScreen", true)
                    putExtra("section", SupportCenterFragment.SECTION_PREFERENCES)
                }
                startActivity(intent)
            }
            items.add(HelpCenterItem(preferencesTitle, hasAction = true, action = preferencesAction))

            val profileTitle = getString(R.string.hpt_profile)
            val profileAction: () -> Unit = {
                val intent = Intent(context, SupportCenterFragment.WrapperActivity::class.java).apply {
                    putExtra("canGoBackPreviousScreen", true)
                    // The title resource is hpt_profile, while the constant is
                    // SECTION_YOUR_PROFILE. Titles and constants are paired by these lines, not by
                    // matching names.
                    putExtra("section", SupportCenterFragment.SECTION_YOUR_PROFILE)
                }
                startActivity(intent)
            }
            items.add(HelpCenterItem(profileTitle, hasAction = true, action = profileAction))
        }

        // Each call returns a new list. Changing one caller's copy has no effect on lists built by
        // later calls.
        return items
    }

    /**
     * Two inline entries for the messages section: viewing first, deleting second. Neither has an
     * action, so this list opens no further screens.
     */
    fun messageItems(context: Context) : List<HelpCenterItem> {
        val items = mutableListOf<HelpCenterItem>()

        with(context) {
            val viewingMessagesTitle = getString(R.string.hps_viewing_messages)
            val viewingMessagesContent = generateContentWith(R.string.viewing_messages_description, context)
            val viewingMessagesAccessibilityContent = generateTalkbackContentWith(R.string.viewing_messages_description, context)
            items.add(HelpCenterItem(viewingMessagesTitle, hasAction = false, htmlContent = viewingMessagesContent, talkbackContent = viewingMessagesAccessibilityContent))

            val deletingTitle = getString(R.string.hps_deleting_messages)
            val deletingContent = generateContentWith(R.string.deleting_messages_description, context)
            val deletingAccessibilityContent = generateTalkbackContentWith(R.string.deleting_messages_description, context)
            items.add(HelpCenterItem(deletingTitle, hasAction = false, htmlContent = deletingContent, talkbackContent = deletingAccessibilityContent))
        }

        return items
    }

    /**
     * Four inline entries for offline mode, in this order: about, capabilities, completing a
     * visit, forcing offline mode.
     */
    fun offlineModeItems(context: Context) : List<HelpCenterItem> {
        val items = mutableListOf<HelpCenterItem>()

        with(context) {
            val aboutOfflineModeTitle = getString(R.string.hps_about_offline_mode)
            val aboutOfflineModeContent = generateContentWith(R.string.about_offline_mode_description, context)
            val aboutOfflineModeAccessibilityContent = generateTalkbackContentWith(R.string.about_offline_mode_description, context)
            items.add(HelpCenterItem(aboutOfflineModeTitle, hasAction = false, htmlContent = aboutOfflineModeContent, talkbackContent = aboutOfflineModeAccessibilityContent))

            val capabilitiesOfflineModeTitle = getString(R.string.hps_capabilities_offline_mode)
            val capabilitiesOfflineModeContent = generateContentWith(R.string.capabilities_offline_mode_description, context)
            val capabilitiesOfflineModeAccessibilityContent = generateTalkbackContentWith(R.string.capabilities_offline_mode_description, context)
            items.add(HelpCenterItem(capabilitiesOfflineModeTitle, hasAction = false, htmlContent = capabilitiesOfflineModeContent, talkbackContent = capabilitiesOfflineModeAccessibilityContent))

            val completingVisitOfflineModeTitle = getString(R.string.hps_completing_visit_offline_mode)
            val completingVisitOfflineModeContent = generateContentWith(R.string.completing_visit_offline_mode_description, context)
            val completingVisitOfflineModeAccessibilityContent = generateTalkbackContentWith(R.string.completing_visit_offline_mode_description, context)
            items.add(HelpCenterItem(completingVisitOfflineModeTitle, hasAction = false, htmlContent = completingVisitOfflineModeContent, talkbackContent = completingVisitOfflineModeAccessibilityContent))

            val forcingAppOfflineModeTitle = getString(R.string.hps_forcing_app_offline_mode)
            // The title and description resource names differ in wording here. Each pairing is
            // fixed by these lines, not by a naming rule, so renaming one side needs the matching
            // reference updated too.
            val forcingAppOfflineModeContent = generateContentWith(R.string.forcing_offline_mode_description, context)
            val forcingAppOfflineModeAccessibilityContent = generateTalkbackContentWith(R.string.forcing_offline_mode_description, context)
            items.add(HelpCenterItem(forcingAppOfflineModeTitle, hasAction = false, htmlContent = forcingAppOfflineModeContent, talkbackContent = forcingAppOfflineModeAccessibilityContent))
        }

        return items
    }

    /**
     * Ten inline entries, running from viewing visits through gathering signatures. The order
     * below is the order the caller receives.
     */
    fun managingVisitsItems(context: Context) : List<HelpCenterItem> {
        val items = mutableListOf<HelpCenterItem>()

        with(context) {
            val viewingVisitsTitle = getString(R.string.hps_viewing_visits)
            val viewingVisitsContent = generateContentWith(R.string.viewing_visits_description, context)
            val viewingVisitsAccessibilityContent = generateTalkbackContentWith(R.string.viewing_visits_description, context)
            items.add(HelpCenterItem(viewingVisitsTitle, hasAction = false, htmlContent = viewingVisitsContent, talkbackContent = viewingVisitsAccessibilityContent))

            val cancelingVisitsTitle = getString(R.string.hps_canceling_visits)
            val cancelingVisitsContent = generateContentWith(R.string.canceling_visits_description, context)
            val cancelingVisitsAccessibilityContent = generateTalkbackContentWith(R.string.canceling_visits_description, context)
            items.add(HelpCenterItem(cancelingVisitsTitle, hasAction = false, htmlContent = cancelingVisitsContent, talkbackContent = cancelingVisitsAccessibilityContent))

            val startingVisitTitle = getString(R.string.hps_starting_visit)
            val startingVisitContent = generateContentWith(R.string.starting_visits_description, context)
            val startingVisitAccessibilityContent = generateTalkbackContentWith(R.string.starting_visits_description, context)
            items.add(HelpCenterItem(startingVisitTitle, hasAction = false, htmlContent = startingVisitContent, talkbackContent = startingVisitAccessibilityContent))

            // The undoing entry pairs hps_undoing_visit with undoing_start_visits_description, so
            // the text shown under this title comes from the start-visit undo description.
            val undoingStartVisitTitle = getString(R.string.hps_undoing_visit)
            val undoingStartVisitContent = generateContentWith(R.string.undoing_start_visits_description, context)
            val undoingStartVisitAccessibilityContent = generateTalkbackContentWith(R.string.undoing_start_visits_description, context)
            items.add(HelpCenterItem(undoingStartVisitTitle, hasAction = false, htmlContent = undoingStartVisitContent, talkbackContent = undoingStartVisitAccessibilityContent))

            val documentVisitTitle = getString(R.string.hps_document_visit)
            val documentVisitContent = generateContentWith(R.string.documenting_visits_description, context)
            val documentVisitAccessibilityContent = generateTalkbackContentWith(R.string.documenting_visits_description, context)
            items.add(HelpCenterItem(documentVisitTitle, hasAction = false, htmlContent = documentVisitContent, talkbackContent = documentVisitAccessibilityContent))

            val addingServiceNoteTitle = getString(R.string.hps_adding_editin_service_note)
            val addingServiceNoteContent = generateContentWith(R.string.adding_editing_note_description, context)
            val addingServiceNoteAccessibilityContent = generateTalkbackContentWith(R.string.adding_editing_note_description, context)
            items.add(HelpCenterItem(addingServiceNoteTitle, hasAction = false, htmlContent = addingServiceNoteContent, talkbackContent = addingServiceNoteAccessibilityContent))

            val deletingServiceCodeTitle = getString(R.string.hps_deleting_service_code)
            val deletingServiceCodeContent = generateContentWith(R.string.deleting_service_note_description, context)
            val deletingServiceCodeAccessibilityContent = generateTalkbackContentWith(R.string.deleting_service_note_description, context)
            items.add(HelpCenterItem(deletingServiceCodeTitle, hasAction = false, htmlContent = deletingServiceCodeContent, talkbackContent = deletingServiceCodeAccessibilityContent))

            val addingVisitNotesAlertsTitle = getString(R.string.hps_adding_visits_notes_alerts)
            val addingVisitNotesAlertsContent = generateContentWith(R.string.addind_notes_alerts_description, context)
            val addingVisitNotesAlertsAccessibilityContent = generateTalkbackContentWith(R.string.addind_notes_alerts_description, context)
            items.add(HelpCenterItem(addingVisitNotesAlertsTitle, hasAction = false, htmlContent = addingVisitNotesAlertsContent, talkbackContent = addingVisitNotesAlertsAccessibilityContent))

            val endingVisitTitle = getString(R.string.hps_ending_visit)
            val endingVisitContent = generateContentWith(R.string.ending_visits_description, context)
            val endingVisitAccessibilityContent = generateTalkbackContentWith(R.string.ending_visits_description, context)
            items.add(HelpCenterItem(endingVisitTitle, hasAction = false, htmlContent = endingVisitContent, talkbackContent = endingVisitAccessibilityContent))

            val gatheringSignaturesTitle = getString(R.string.hps_gathering_signatures)
            val gatheringSignaturesContent = generateContentWith(R.string.gathering_signatures_description, context)
            val gatheringSignaturesAccessibilityContent = generateTalkbackContentWith(R.string.gathering_signatures_description, context)
            items.add(HelpCenterItem(gatheringSignaturesTitle, hasAction = false, htmlContent = gatheringSignaturesContent, talkbackContent = gatheringSignaturesAccessibilityContent))
        }

        return items
    }

    /**
     * Four inline entries for the recipients section, none with an action.
     */
    fun recipientsItems(context: Context) : List<HelpCenterItem> {
        val items = mutableListOf<HelpCenterItem>()

        with(context) {
            val viewingRecipientsTitle = getString(R.string.hps_viewing_recipients)
            val viewingRecipientsContent = generateContentWith(R.string.viewing_recipient_description, context)
            val viewingRecipientsAccessibilityContent = generateTalkbackContentWith(R.string.viewing_recipient_description, context)
            items.add(HelpCenterItem(viewingRecipientsTitle, hasAction = false, htmlContent = viewingRecipientsContent, talkbackContent = viewingRecipientsAccessibilityContent))

            val viewingScheduledVisitsTitle = getString(R.string.hps_viewing_scheduled_visits)
            val viewingScheduledVisitsContent = generateContentWith(R.string.viewing_recipient_scheduled_description, context)
            val viewingScheduledVisitsAccessibilityContent = generateTalkbackContentWith(R.string.viewing_recipient_scheduled_description, context)
            items.add(HelpCenterItem(viewingScheduledVisitsTitle, hasAction = false, htmlContent = viewingScheduledVisitsContent, talkbackContent = viewingScheduledVisitsAccessibilityContent))

            // Reuses exactly the same title and description resources as the starting-visit entry
            // in managingVisitsItems. Editing those strings therefore changes both sections at
            // once.
            val startingVisitsTitle = getString(R.string.hps_starting_visit)
            val startingVisitsContent = generateContentWith(R.string.starting_visits_description, context)
            val startingVisitsAccessibilityContent = generateTalkbackContentWith(R.string.starting_visits_description, context)
            items.add(HelpCenterItem(startingVisitsTitle, hasAction = false, htmlContent = startingVisitsContent, talkbackContent = startingVisitsAccessibilityContent))

            val schedulingNewVisitsTitle = getString(R.string.hps_schedule_visit)
            val schedulingNewVisitsContent = generateContentWith(R.string.scheduling_new_visit_description, context)
            val schedulingNewVisitsAccessibilityContent = generateTalkbackContentWith(R.string.scheduling_new_visit_description, context)
            items.add(HelpCenterItem(schedulingNewVisitsTitle, hasAction = false, htmlContent = schedulingNewVisitsContent, talkbackContent = schedulingNewVisitsAccessibilityContent))
        }

        return items
    }

    /**
     * Two inline entries: face id first, then language.
     */
    fun appPreferencesItems(context: Context) : List<HelpCenterItem> {
        val items = mutableListOf<HelpCenterItem>()

        with(context) {
            val faceIdTitle = getString(R.string.hps_face_id)
            val faceIdContent = generateContentWith(R.string.setting_face_id_description, context)
            val faceIdAccessibilityContent = generateTalkbackContentWith(R.string.setting_face_id_description, context)
            items.add(HelpCenterItem(faceIdTitle, hasAction = false, htmlContent = faceIdContent, talkbackContent = faceIdAccessibilityContent))

            val changingLanguageTitle = getString(R.string.hps_setting_language)
            val changingLanguageContent = generateContentWith(R.string.setting_language_description, context)
            val changingLanguageAccessibilityContent = generateTalkbackContentWith(R.string.setting_language_description, context)
            items.add(HelpCenterItem(changingLanguageTitle, hasAction = false, htmlContent = changingLanguageContent, talkbackContent = changingLanguageAccessibilityContent))
        }

        return items
    }

    /**
     * Two inline entries: linked agencies first, then viewing and editing the profile.
     */
    fun profileItems(context: Context) : List<HelpCenterItem> {
        val items = mutableListOf<HelpCenterItem>()

        with(context) {
            val linkedAgenciesTitle = getString(R.string.hps_linked_agencies)
            val linkedAgenciesContent = generateContentWith(R.string.linked_agencies_description, context)
            val linkedAgenciesAccessibilityContent = generateTalkbackContentWith(R.string.linked_agencies_description, context)
            items.add(HelpCenterItem(linkedAgenciesTitle, hasAction = false, htmlContent = linkedAgenciesContent, talkbackContent = linkedAgenciesAccessibilityContent))

            val editingProfileTitle = getString(R.string.hps_editing_profile)
            val editingProfileContent = generateContentWith(R.string.viewing_editing_profile_description, context)
            val editingProfileAccessibilityContent = generateTalkbackContentWith(R.string.viewing_editing_profile_description, context)
            items.add(HelpCenterItem(editingProfileTitle, hasAction = false, htmlContent = editingProfileContent, talkbackContent = editingProfileAccessibilityContent))
        }

        return items
    }
}
