// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_photo_list_view.
package kotlinx.android.synthetic.main.activity_photo_list_view

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R

/**
 * Each read repeats findViewById; the plugin cached found views per activity.
 */
val Activity.buttonBackImageEditor: Button get() = findViewById(R.id.buttonBackImageEditor)
val Activity.buttonTakePhotoCamera: Button get() = findViewById(R.id.buttonTakePhotoCamera)
val Activity.buttonTakePhotoGallery: Button get() = findViewById(R.id.buttonTakePhotoGallery)
val Activity.editTxtImageEditor: TextView get() = findViewById(R.id.editTxtImageEditor)
val Activity.photoList: RecyclerView get() = findViewById(R.id.photoList)
val Activity.PhotoListLayout: LinearLayout get() = findViewById(R.id.PhotoListLayout)
