// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_global_signature.
package kotlinx.android.synthetic.main.activity_global_signature

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.jalneto.firstaudit.R

/**
 * Each read repeats findViewById; the plugin cached found views per activity.
 */
val Activity.buttonBackGlobalSign: Button get() = findViewById(R.id.buttonBackGlobalSign)
val Activity.buttonNextCheckListGlobal: Button get() = findViewById(R.id.buttonNextCheckListGlobal)
val Activity.buttonResetSignatureGlobal: Button get() = findViewById(R.id.buttonResetSignatureGlobal)
val Activity.globalSignatureLayout: LinearLayout get() = findViewById(R.id.globalSignatureLayout)
val Activity.signaturePadGlobal: SignaturePad get() = findViewById(R.id.signaturePadGlobal)
val Activity.textView2: TextView get() = findViewById(R.id.textView2)
