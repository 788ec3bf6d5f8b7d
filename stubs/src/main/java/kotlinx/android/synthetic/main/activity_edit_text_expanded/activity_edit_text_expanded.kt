// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_edit_text_expanded.
package kotlinx.android.synthetic.main.activity_edit_text_expanded

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalneto.firstaudit.R

/**
 * Looks the view up on every read, unlike the plugin's cache.
 */
val Activity.backButton: ImageView get() = findViewById(R.id.backButton)
val Activity.editTextExpandEditText: EditText get() = findViewById(R.id.editTextExpandEditText)
val Activity.expandQuestionDescription: TextView get() = findViewById(R.id.expandQuestionDescription)
val Activity.expandQuestionDescriptionLayout: LinearLayout get() = findViewById(R.id.expandQuestionDescriptionLayout)
