// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_photo_detail_view.
package kotlinx.android.synthetic.main.activity_photo_detail_view

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R

/**
 * Every read calls findViewById again, whereas the plugin's Activity accessors keep found views in
 * a per-activity cache, so reading one repeatedly walks the view tree.
 */
val Activity.buttonBackImageEditor: Button get() = findViewById(R.id.buttonBackImageEditor)
val Activity.buttonClearImge: Button get() = findViewById(R.id.buttonClearImge)
val Activity.buttonPenBlac: ImageView get() = findViewById(R.id.buttonPenBlac)
val Activity.buttonPenBlue: ImageView get() = findViewById(R.id.buttonPenBlue)
val Activity.buttonPenGreen: ImageView get() = findViewById(R.id.buttonPenGreen)
val Activity.buttonPenIndigo: ImageView get() = findViewById(R.id.buttonPenIndigo)
val Activity.buttonPenOrange: ImageView get() = findViewById(R.id.buttonPenOrange)
val Activity.buttonPenRed: ImageView get() = findViewById(R.id.buttonPenRed)
val Activity.buttonPenYellow: ImageView get() = findViewById(R.id.buttonPenYellow)
val Activity.buttonSaveImage: Button get() = findViewById(R.id.buttonSaveImage)
val Activity.editTxtImageEditor: TextView get() = findViewById(R.id.editTxtImageEditor)
val Activity.imageEditorPad: SignaturePad get() = findViewById(R.id.imageEditorPad)
val Activity.imageViewEditor: ImageView get() = findViewById(R.id.imageViewEditor)
val Activity.photoDetailLayout: LinearLayout get() = findViewById(R.id.photoDetailLayout)
