/*
 * Runs the questionnaire step of a visit. onCreateView takes the visit from the shared
 * VisitServiceViewModel and asks QuestionAnswerVisitViewModel to load its questions. The
 * expandable list is rebuilt for each emitted questionnaire list, with one section per patient.
 * The footer button runs submitQuestions, which checks explanations before calling submitAnswers,
 * and a true value from onSubmittingAnswers then pushes the signature screen. With no
 * questionnaires, an error box leads to the signature screen by replace instead.
 */
package com.renvator.evv.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.adapters.QuestionAnswerAdapter
import com.renvator.evv.models.Section
import com.renvator.evv.models.UserAnswer
import com.renvator.evv.utils.EditNoteMenu
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.QuestionAnswerVisitViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

class QuestionAnswerVisitFragment : BaseFragment() {
    private lateinit var editNoteMenu: EditNoteMenu
    private lateinit var visitServiceViewModel: VisitServiceViewModel
    private lateinit var model: QuestionAnswerVisitViewModel

    private lateinit var questionListView: ExpandableListView
    private lateinit var adapter: QuestionAnswerAdapter

    override fun getTitle(context: Context): String {
        return context.getString(R.string.title_question_answer)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        val view = inflater.inflate(R.layout.fragment_question_answer_visit, container, false)
        visitServiceViewModel = getViewModel()
        // The visit must already be set on the shared view model, or the !! throws before any view
        // is wired.
        val visit = visitServiceViewModel.visit!!
        model = getViewModel()
        editNoteMenu = EditNoteMenu(this, visit.patients, visit.id, visit.provider.id)
        questionListView = view.findViewById(R.id.list_view_questions)
        observeViewModel(model)

        // The payer config decides whether notes can be captured, so the note menu is shown or
        // hidden here and hidden again in onDestroyView.
        if (visit.payerConfig.allowNotesCapture) {
            editNoteMenu.show()
        } else {
            editNoteMenu.hide()
        }

        model.questionnaires.observe(viewLifecycleOwner) { questionnaires ->
            context?.apply {
                // The shared model is told whether questionnaires exist before the empty check, so
                // the flag is set on both the empty and the filled path.
                visitServiceViewModel.setHaveQuestionnaire(questionnaires.isNotEmpty(), requireContext())
            }
            if (questionnaires.isEmpty()) {
                if (activity != null) {
                    MessageBox.showError(
                        requireActivity(),
                        resources.getString(R.string.message_no_questionnaire),
                        resources.getString(R.string.alert_title_error), null,
                        { _, _ -> replace(PatientSignatureFragment()) })
                }
                return@observe
            }
            // Sections follow visit.patients, not the questionnaire list. For example, with two
            // patients where questionnaireForRecipient finds only the first, the second section
            // gets null answers.
            val sections = visit.patients.map {
                val questionnaire = model.questionnaireForRecipient(it.id)
                Section(it, false, questionnaire?.userAnswers)
            }
            adapter = QuestionAnswerAdapter()
            adapter.sections = sections
            questionListView.setAdapter(adapter)
            // Every group is expanded, and the click listener returns true to consume group taps,
            // so the groups stay open.
            for (i in 0 until sections.size) {
                questionListView.expandGroup(i)
            }
            questionListView.setOnGroupClickListener { _, _, _, _ -> true }
        }

        model.onSubmittingAnswers.observe(viewLifecycleOwner) {
            if(it) push(PatientSignatureFragment())
        }

        val footerView = inflater.inflate(R.layout.footer_new_visit, questionListView, false)
        val buttonSubmit = footerView.findViewById<Button>(R.id.buttonSubmit)
        val buttonSubmitAndStart = footerView.findViewById<Button>(R.id.buttonSubmitAndStart)
        // The new-visit footer is reused by hiding its second button and relabelling the first for
        // gathering the signature.
        buttonSubmitAndStart.visibility = View.GONE
        buttonSubmit.text = resources.getString(R.string.action_gather_signature)
        buttonSubmit.setOnClickListener {
            submitQuestions()
        }
        questionListView.addFooterView(footerView)
        // Loading starts only after the observers and the footer are attached, so the first
        // questionnaires emission finds the list ready.
        model.loadQuestions(requireContext(), visit)
        return view
    }

    private fun submitQuestions() {
        val activity = requireActivity()
        // The flag starts true and can only turn false, and the loop never breaks, so every answer
        // gets drawWaringBorder set.
        var isCompleted = true

        for (section in adapter.sections) {
            for (itemInSection in section.items) {
                val userAnswer = itemInSection.item
                if (userAnswer is UserAnswer) {
                    userAnswer.drawWaringBorder = true
                    // An answer that triggers a reflexive question needs an explanation
                    if (userAnswer.selectedTemplateAnswer?.haveReflexiveQuestion == true && TextUtils.isEmpty(userAnswer.explain)) {
                        // TextUtils.isEmpty is true for null or "". An answer whose selected
                        // template answer has a reflexive question and whose explain is null
                        // therefore blocks the submit.
                        isCompleted = false
                    }
                }
            }
        }
        if (!isCompleted) {
            // On failure the adapter is redrawn so the borders just set become visible before the
            // message box appears.
            adapter.notifyDataSetChanged()
            MessageBox.show(
                activity,
                getString(R.string.message_qa_explanation_missing),
                getString(R.string.alert_title_error)
            )
            return
        }
        // The visit is read again from the shared model at submit time.
        val visit = visitServiceViewModel.visit!!
        model.submitAnswers(activity, visit)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        editNoteMenu.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val handleClickedMenu = editNoteMenu.onOptionsItemSelected(item)
        // Items the note menu handles return true directly, and all others fall through to the
        // base class.
        return if(!handleClickedMenu) super.onOptionsItemSelected(item) else handleClickedMenu
    }

    /**
     * Back replaces this screen with the visit summary and returns true to mark the press as
     * handled.
     */
    override fun goBack(): Boolean {
        replace(VisitSummaryFragment())
        return true
    }

    override fun onDestroyView() {
        editNoteMenu.hide()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // onResume can run while the fragment is not attached, and then activity is null.
        if (activity != null) {
            setupNavigationIcon()
        }
    }

    private fun setupNavigationIcon() {
        (activity as DashboardActivity).apply {
            toolbar?.findViewById<ImageView>(R.id.drawer_icon)
                ?.setImageResource(R.drawable.ic_back_navigation)
            toolbar?.findViewById<TextView>(R.id.drawer_text)?.text =
                this@QuestionAnswerVisitFragment.getText(R.string.action_back)
        }
    }
}
