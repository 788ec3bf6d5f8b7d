// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_finish_checklist_view.
package kotlinx.android.synthetic.main.activity_finish_checklist_view

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.jalneto.firstaudit.R

/**
 * Each read repeats findViewById, whereas the plugin's Activity accessors cache found views per
 * activity.
 */
val Activity.buttonBackChecklistDetails: Button get() = findViewById(R.id.buttonBackChecklistDetails)
val Activity.buttonNextSignature: Button get() = findViewById(R.id.buttonNextSignature)
val Activity.dateTimePickerSign: SingleDateAndTimePicker get() = findViewById(R.id.dateTimePickerSign)
val Activity.finishChecklistLayout: LinearLayout get() = findViewById(R.id.finishChecklistLayout)
val Activity.textViewAuditCompleted: TextView get() = findViewById(R.id.textViewAuditCompleted)
val Activity.textViewDefectsIdentufued: TextView get() = findViewById(R.id.textViewDefectsIdentufued)
val Activity.textViewFinalize: TextView get() = findViewById(R.id.textViewFinalize)
val Activity.textViewKeineMangel: TextView get() = findViewById(R.id.textViewKeineMangel)
val Activity.textViewMangelVorhanden: TextView get() = findViewById(R.id.textViewMangelVorhanden)
