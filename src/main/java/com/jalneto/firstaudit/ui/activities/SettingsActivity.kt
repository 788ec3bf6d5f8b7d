/*
 * Builds the app's settings screen. The activity makes its layout's Toolbar the action bar and
 * locks the screen to portrait. When LoginActivity.hasConfiguration is set, it recolours the
 * status bar, back arrow and toolbar from configurationModules.colors. The nested fragment loads
 * the preference XML and attaches click handlers for the licence list, the support page and
 * sending a debug file. It also fills the certificate list from raw resources.
 */
package com.jalneto.firstaudit.ui.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.helper.DebugHelper
import org.jetbrains.anko.startActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * @see AppCompatActivity.onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // supportActionBar is backed by this Toolbar only after this call, and the null-safe calls
        // below and in configureView depend on it.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.firstAuditSting)

        // Runs after the action bar exists because it replaces the action bar's home indicator.
        configureView()
    }

    private fun configureView() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Without a configuration, the theme's default colours stay in place.
        if (LoginActivity.hasConfiguration) {
            changStatusBarColor(color = configurationModules.colors.c1)
            val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_action_arrow_back)
            // SRC_ATOP paints colour c2 only over the arrow's opaque pixels, so the arrow keeps
            // its shape.
            upArrow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(configurationModules.colors.c2,
                BlendModeCompat.SRC_ATOP)
            if (upArrow != null) supportActionBar?.setHomeAsUpIndicator(upArrow)
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(configurationModules.colors.c1)
            findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(configurationModules.colors.c4)
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * @see PreferenceFragmentCompat.onCreatePreferences
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preference_settig, rootKey)
            // Each lookup is null-safe, so a key missing from the XML is skipped without error.
            findPreference<Preference>("osslibrariesbutton")?.let {
                it.onPreferenceClickListener=Preference.OnPreferenceClickListener { preference ->
                    activity?.startActivity<OssLicensesMenuActivity>()
                    true
                }
            }

            findPreference<Preference>("preferenceSupportButton")?.let {
                it.onPreferenceClickListener=Preference.OnPreferenceClickListener { preference ->
                    val url = "https://www.support.example/"
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    // The page opened is the one in the newTicketURL string resource, read through
                    // the preference's context.
                    val supportURL = preference.context.getString(R.string.newTicketURL)
                    intent.data = Uri.parse(supportURL)
                    // If no installed app handles ACTION_VIEW for that URI, startActivity throws
                    // ActivityNotFoundException.
                    startActivity(intent)
                    true
                }

            }
            findPreference<Preference>("preferenceDebugButton")?.let {
                it.setOnPreferenceClickListener {
                    DebugHelper.sendDebugFile(requireActivity())
                    true
                }
            }
            findPreference<ListPreference>("defaultCert")?.let {
                // Reflection over the generated R.raw class gives one static int field per raw
                // resource.
                val fields = R.raw::class.java.getFields()
                val labels: ArrayList<String> = ArrayList<String>()
                val values: ArrayList<String> = ArrayList<String>()
                // If the fragment has no activity, a fixed label is used instead.
                val standard: String = activity?.string(R.string.defaultCertificateName) ?: "Standard"
                labels.add(standard)
                values.add("-1")
                // raw resources ending in "xcx" are offered as certificates, valued by their resource id
                for (resourceField in fields) {
                    // The suffix check ignores case but replace does not, so a name ending in
                    // upper-case XCX keeps its suffix in the label.
                    if (resourceField.getName().endsWith("xcx", true)) {
                        labels.add(resourceField.getName().replace("xcx",""))
                        // For a static field, Field.getInt ignores its receiver argument and
                        // returns the resource id.
                        values.add(resourceField.getInt(resourceField).toString())
                    }
                }
                val spezial: String = activity?.string(R.string.dummyCertificateName) ?: "Spezial"
                labels.add(spezial)
                // With one raw file named servercertxcx, the values become -1, that file's id and
                // -2, under the labels standard, servercert and special.
                values.add("-2")
                // Labels and values are added in pairs, so each entry lines up with its value by
                // index.
                it.setEntries(labels.toTypedArray<CharSequence>());
                it.setEntryValues(values.toTypedArray<CharSequence>());
                it.setDefaultValue(0)
            }
        }
    }
}
