// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_edit_checklist_view.
package kotlinx.android.synthetic.main.activity_edit_checklist_view

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R

val Activity.buttonBackChecklistDetails: Button get() = findViewById(R.id.buttonBackChecklistDetails)
val Activity.buttonFinalizeChecklist: Button get() = findViewById(R.id.buttonFinalizeChecklist)
val Activity.editChecklistContainer: LinearLayout get() = findViewById(R.id.editChecklistContainer)
val Activity.recyclerViewCheckList: RecyclerView get() = findViewById(R.id.recyclerViewCheckList)
