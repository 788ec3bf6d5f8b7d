// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout row_dataset.
package kotlinx.android.synthetic.main.row_dataset.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalneto.firstaudit.R

val View.collaborativeAssignmentImageView: ImageView get() = findViewById(R.id.collaborativeAssignmentImageView)
val View.dataSetLogoImageView: ImageView get() = findViewById(R.id.dataSetLogoImageView)
val View.editTextDataSetView: TextView get() = findViewById(R.id.editTextDataSetView)
