// Stands in for Play services' OssLicensesMenuActivity: lists the open-source libraries the app uses.
package com.google.android.gms.oss.licenses

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

class OssLicensesMenuActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Open source licenses"
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@OssLicensesMenuActivity, android.R.layout.simple_list_item_1, LIBRARIES)
        })
    }

    private companion object {
        /**
         * A fixed list that the activity shows as is, and tapping a row does nothing, unlike the
         * Play services activity, which reads the license metadata generated at build time and
         * opens each library's license text.
         */
        val LIBRARIES = arrayOf(
            "Android Jetpack (AppCompat, Core, Preference, RecyclerView, ConstraintLayout, CoordinatorLayout, Security Crypto) - Apache License 2.0",
            "Material Components for Android - Apache License 2.0",
            "Kotlin Standard Library - Apache License 2.0",
            "Anko - Apache License 2.0",
            "Realm Java - Apache License 2.0",
            "Kotlin Realm Extensions - Apache License 2.0",
            "Volley - Apache License 2.0",
            "Gson - Apache License 2.0",
            "Tink - Apache License 2.0",
            "Dexter - Apache License 2.0",
            "Picasso - Apache License 2.0",
            "RoundedImageView - Apache License 2.0",
            "Android Signature Pad - Apache License 2.0",
            "SingleDateAndTimePicker - Apache License 2.0",
            "Google Play services (Location, Vision) - Android Software Development Kit License"
        )
    }
}
