/*
 * Shows one prior authorization as a card of label and value rows, with a collapse button that
 * hides the extra details. The constructor inflates the layout, wires the toggle and fills in the
 * labels, taking the authorization abbreviation from the current skin settings when a context is
 * present. displayPriorAuthorization then fills the value rows and gives each one a spoken
 * description ending in a period. btnRemove is public so the host can attach its own handler.
 */
package com.renvator.evv.utils.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renvator.core.kotlin.inflate
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.PriorAuthorization
import com.renvator.evv.utils.Utils
import java.text.SimpleDateFormat
import kotlin.text.dropLast

class PriorAuthorizationDetailView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var tvProcedureCode: TextView
    private lateinit var tvProcedureCodeValue: TextView
    private lateinit var tvPA: TextView
    private lateinit var tvPAValue: TextView
    private lateinit var tvDates: TextView
    private lateinit var tvDatesValue: TextView
    private lateinit var tvType: TextView
    private lateinit var tvTypeValue: TextView
    private lateinit var tvTasks: TextView
    private lateinit var tvTasksValue: TextView
    lateinit var btnRemove: Button
    lateinit var btnCollapse: Button
    private lateinit var llAuthorizationMoreInfo: LinearLayout

    init {
        val view = inflate(R.layout.layout_authorization_item, true)

        this.tvProcedureCode = view.findViewById(R.id.tvProcedureCode)
        this.tvProcedureCodeValue = view.findViewById(R.id.tvProcedureCodeValue)
        this.tvPA = view.findViewById(R.id.tvPA)
        this.tvPAValue = view.findViewById(R.id.tvPAValue)
        this.tvDates = view.findViewById(R.id.tvDates)
        this.tvDatesValue = view.findViewById(R.id.tvDatesValue)
        this.tvType = view.findViewById(R.id.tvType)
        this.tvTypeValue = view.findViewById(R.id.tvTypeValue)
        this.tvTasks = view.findViewById(R.id.tvTasks)
        this.tvTasksValue = view.findViewById(R.id.tvTasksValue)
        this.btnRemove = view.findViewById(R.id.btnRemove)
        this.btnCollapse = view.findViewById(R.id.btnCollapse)
        this.llAuthorizationMoreInfo = view.findViewById(R.id.llAuthorizationMoreInfo)

        this.btnCollapse.setOnClickListener {
            // Selected means collapsed: the first tap hides the details, and a second tap shows
            // them again.
            this.btnCollapse.isSelected = !this.btnCollapse.isSelected
            if (this.btnCollapse.isSelected) {
                llAuthorizationMoreInfo.visibility = View.GONE
            } else {
                llAuthorizationMoreInfo.visibility = View.VISIBLE
            }
        }

        // Load PA
        var priorAuthorizationAbbreviation = resources.getString(R.string.text_pa)
        // The string resource is only the default; when there is a context, the skin's
        // abbreviation replaces it.
        if (context != null) {
            val currentSkin = Settings.shared(context).currentSkin
            val skin = Cloud2.getSkinJson(context, currentSkin)
            priorAuthorizationAbbreviation = skin?.priorAuthorizationAbbreviation!!
        }

        this.tvProcedureCode.text = resources.getString(R.string.text_service_code) + ": "
        this.tvPA.text = "- $priorAuthorizationAbbreviation: "
        this.tvDates.text = "- " + resources.getString(R.string.text_dates) + ": "
        this.tvType.text = "- " + resources.getString(R.string.text_unit_type) + ": "
        this.tvTasks.text = "- " + resources.getString(R.string.text_tasks) + ": "
    }

    fun displayPriorAuthorization(priorAuthorization: PriorAuthorization) {
        // Modifiers
        val modifiers = listOf(
            priorAuthorization.procedureCode?.modifier1Id,
            priorAuthorization.procedureCode?.modifier2Id,
            priorAuthorization.procedureCode?.modifier3Id,
            priorAuthorization.procedureCode?.modifier4Id
        ).filter { it != null && it.isNotEmpty() }

        var codeModifiers = ""
        if (modifiers.isNotEmpty()) {
            val modifiersString = StringBuilder().append("(")
            modifiers.forEach { modifier -> modifiersString.append("$modifier,") }
            // The trailing comma is dropped before the bracket closes: modifiers "U1" and "GT"
            // give "(U1,GT) ", and no modifiers give an empty string.
            codeModifiers = modifiersString.toString().dropLast(1) + ") "
        }
        // PA
        this.tvProcedureCodeValue.text = "${priorAuthorization.procedureCode?.code} $codeModifiers"
        // Each content description repeats the shown value with a period added.
        this.tvProcedureCodeValue.contentDescription = "${priorAuthorization.procedureCode?.code} $codeModifiers."
        this.tvPAValue.text = priorAuthorization.paNumber

        this.tvPAValue.contentDescription = "${priorAuthorization.paNumber}."

        // Both dates must be text in this pattern with a literal Z character; each is parsed and
        // passed to Utils.formatDate along with a yyyy-MM-dd pattern.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        this.tvDatesValue.text = "${Utils.formatDate("yyyy-MM-dd", simpleDateFormat.parse(priorAuthorization.startDate))} - ${Utils.formatDate("yyyy-MM-dd", simpleDateFormat.parse(priorAuthorization.endDate))}"

        val dateRange = resources.getString(R.string.voiceover_date_range_format_value)
        // Uses the same parsed dates as the visible text, filled into a localized range template
        // for the spoken description.
        val dateString = String.format(dateRange, Utils.formatDate("yyyy-MM-dd", simpleDateFormat.parse(priorAuthorization.startDate)), Utils.formatDate("yyyy-MM-dd", simpleDateFormat.parse(priorAuthorization.endDate)))

        this.tvDatesValue.contentDescription = "$dateString."
        this.tvTypeValue.text = priorAuthorization.authType
        this.tvTypeValue.contentDescription = "${priorAuthorization.authType}."
        // Task codes are shown exactly as the model gives them.
        this.tvTasksValue.text = priorAuthorization.combinationTaskCodes
        this.tvTasksValue.contentDescription = "${priorAuthorization.combinationTaskCodes}."

    }
}
