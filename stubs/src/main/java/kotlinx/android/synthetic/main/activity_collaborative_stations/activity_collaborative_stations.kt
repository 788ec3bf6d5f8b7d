// Stands in for the view accessors the retired kotlin-android-extensions plugin generated for layout activity_collaborative_stations.
package kotlinx.android.synthetic.main.activity_collaborative_stations

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.jalneto.firstaudit.R

/**
 * Each read repeats findViewById; the plugin cached found views per activity.
 */
val Activity.buttonBackCollaborativeStation: Button get() = findViewById(R.id.buttonBackCollaborativeStation)
val Activity.collaborativeStationLayout: LinearLayout get() = findViewById(R.id.collaborativeStationLayout)
val Activity.labelCollaborativeAssignment: TextView get() = findViewById(R.id.labelCollaborativeAssignment)
val Activity.RecyclerViewCollaborativeStation: RecyclerView get() = findViewById(R.id.RecyclerViewCollaborativeStation)
val Activity.searchViewChooseCollaborativeAssignment: SearchView get() = findViewById(R.id.searchViewChooseCollaborativeAssignment)
