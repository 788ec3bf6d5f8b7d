// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_assignment_detail_view.
package kotlinx.android.synthetic.main.activity_assignment_detail_view

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalneto.firstaudit.R

/**
 * Every read calls findViewById again, whereas the plugin's Activity accessors keep found views in
 * a per-activity cache, so reading an accessor repeatedly here walks the view tree each time.
 */
val Activity.AssignmentDetailViewLayout: LinearLayout get() = findViewById(R.id.AssignmentDetailViewLayout)
val Activity.buttonBackImageEditor: Button get() = findViewById(R.id.buttonBackImageEditor)
val Activity.buttonEditAssignmentDetail: LinearLayout get() = findViewById(R.id.buttonEditAssignmentDetail)
val Activity.buttonFinalizeChecklist: TextView get() = findViewById(R.id.buttonFinalizeChecklist)
val Activity.buttonSend: LinearLayout get() = findViewById(R.id.buttonSend)
val Activity.buttonSendCreatePDF: LinearLayout get() = findViewById(R.id.buttonSendCreatePDF)
val Activity.buttonSign: LinearLayout get() = findViewById(R.id.buttonSign)
val Activity.buttonSync: LinearLayout get() = findViewById(R.id.buttonSync)
val Activity.buttonSyncChecklist: TextView get() = findViewById(R.id.buttonSyncChecklist)
val Activity.editTxtAssignmentDetails: TextView get() = findViewById(R.id.editTxtAssignmentDetails)
val Activity.editTxtCreatePDF: TextView get() = findViewById(R.id.editTxtCreatePDF)
val Activity.editTxtEditAssignmentDetail: TextView get() = findViewById(R.id.editTxtEditAssignmentDetail)
val Activity.editTxtImageEditor: TextView get() = findViewById(R.id.editTxtImageEditor)
val Activity.editTxtSendChecklist: TextView get() = findViewById(R.id.editTxtSendChecklist)
val Activity.imageButtonSelectAssignment: ImageView get() = findViewById(R.id.imageButtonSelectAssignment)
val Activity.imageViewEditAssignmentChecked: ImageView get() = findViewById(R.id.imageViewEditAssignmentChecked)
val Activity.imageViewSignAssignmentChecked: ImageView get() = findViewById(R.id.imageViewSignAssignmentChecked)
val Activity.imageViewSyncChecked: ImageView get() = findViewById(R.id.imageViewSyncChecked)
