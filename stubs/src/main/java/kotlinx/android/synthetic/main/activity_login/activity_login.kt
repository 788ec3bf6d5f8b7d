// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_login.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jalneto.firstaudit.R

/**
 * Each read repeats findViewById, whereas the plugin's Activity accessors keep found views in a
 * per-activity cache.
 */
val Activity.buttonConnectionSetting: Button get() = findViewById(R.id.buttonConnectionSetting)
val Activity.buttonLogin: Button get() = findViewById(R.id.buttonLogin)
val Activity.checkBoxTerms: CheckBox get() = findViewById(R.id.checkBoxTerms)
val Activity.deficiencyManagementTextView: TextView get() = findViewById(R.id.deficiencyManagementTextView)
val Activity.editTxtPassword: EditText get() = findViewById(R.id.editTxtPassword)
val Activity.editTxtUserName: EditText get() = findViewById(R.id.editTxtUserName)
val Activity.imageViewLogoLogin: ImageView get() = findViewById(R.id.imageViewLogoLogin)
val Activity.loginLayout: LinearLayout get() = findViewById(R.id.loginLayout)
val Activity.textCopyright: TextView get() = findViewById(R.id.textCopyright)
val Activity.textViewAppVersion: TextView get() = findViewById(R.id.textViewAppVersion)
val Activity.txtLinkTerms: TextView get() = findViewById(R.id.txtLinkTerms)
