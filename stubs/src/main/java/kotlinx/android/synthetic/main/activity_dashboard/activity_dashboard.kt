// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_dashboard.
package kotlinx.android.synthetic.main.activity_dashboard

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R

/**
 * Every read calls findViewById again, whereas the plugin's Activity accessors keep found views in
 * a per-activity cache, so reading one repeatedly here walks the view tree each time.
 */
val Activity.assignmentList: RecyclerView get() = findViewById(R.id.assignmentList)
val Activity.buttonBarcode: Button get() = findViewById(R.id.buttonBarcode)
val Activity.buttonCreateAssignment: Button get() = findViewById(R.id.buttonCreateAssignment)
val Activity.buttonDeleteAll: Button get() = findViewById(R.id.buttonDeleteAll)
val Activity.buttonSelectAllAssignment: Button get() = findViewById(R.id.buttonSelectAllAssignment)
val Activity.buttonSendAllSelectedAssignments: Button get() = findViewById(R.id.buttonSendAllSelectedAssignments)
val Activity.buttonUnSelectAllAssignment: Button get() = findViewById(R.id.buttonUnSelectAllAssignment)
val Activity.buttonUserInfo: Button get() = findViewById(R.id.buttonUserInfo)
val Activity.dashboardLayout: ConstraintLayout get() = findViewById(R.id.dashboardLayout)
val Activity.editTextUserLogin: TextView get() = findViewById(R.id.editTextUserLogin)
val Activity.labelLogin: TextView get() = findViewById(R.id.labelLogin)
val Activity.radioButtonAllAssignment: RadioButton get() = findViewById(R.id.radioButtonAllAssignment)
val Activity.radioButtonEditAssignment: RadioButton get() = findViewById(R.id.radioButtonEditAssignment)
val Activity.radioButtonNewAssignment: RadioButton get() = findViewById(R.id.radioButtonNewAssignment)
val Activity.radioButtonSentAssignment: RadioButton get() = findViewById(R.id.radioButtonSentAssignment)
val Activity.selectAllAssignmentLayout: LinearLayout get() = findViewById(R.id.selectAllAssignmentLayout)
val Activity.textViewLabelNoAssignment: TextView get() = findViewById(R.id.textViewLabelNoAssignment)
