/*
 * Hosts the checklist editing screen: it reads an assignment id and two flags from the launching
 * intent, wires a presenter to an interactor, a repository and a router, and then acts as the
 * passive view the presenter drives. The presenter pushes lists of ViewType rows, and the activity
 * forwards them to one lazily built adapter, either as a whole-list replacement or as inserts,
 * updates and removals at positions. Results from the barcode, expand-text and image screens come
 * back through onActivityResult and are routed to presenter callbacks by request code. The
 * presenter is bound in onCreate and unbound in onDestroy.
 */
package com.jalneto.firstaudit.ui.activities.editChecklist

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.dpModel.configurationModules
import com.jalneto.firstaudit.extensions.changStatusBarColor
import com.jalneto.firstaudit.extensions.hideKeyboard
import com.jalneto.firstaudit.extensions.hideLoadingScreen
import com.jalneto.firstaudit.extensions.showLoadingScreen
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.toast
import com.jalneto.firstaudit.helper.AlertDialogUtility
import com.jalneto.firstaudit.helper.PreCachingLayoutManager
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.EditChecklistAdapter
import com.jalneto.firstaudit.ui.activities.editChecklist.adapter.ViewType
import com.jalneto.firstaudit.ui.activities.editChecklist.data.EditChecklistRepository
import kotlinx.android.synthetic.main.activity_edit_checklist_view.*
import java.io.File
import java.io.IOException
import javax.inject.Inject

class EditChecklistActivity : AppCompatActivity(), EditChecklistContract.View {

    /**
     * Assigned in onCreate before any other use; reading it before then throws
     * UninitializedPropertyAccessException, and that includes the adapter's lazy initializer.
     */
    @Inject
    lateinit var presenter: EditChecklistPresenter
    /**
     * Built on first use, so it reads the presenter assigned in onCreate. Main-thread-only access
     * is assumed by NONE.
     */
    private val editChecklistAdapter: EditChecklistAdapter<ViewType<*>> by lazy(
        LazyThreadSafetyMode.NONE
    ) {
        EditChecklistAdapter<ViewType<*>>(
            presenter
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_checklist_view)
        // Each creation builds its own repository, interactor and router. The presenter receives
        // this activity in its constructor and again through bindView, and binding happens before
        // onViewCreated so the presenter has a view to publish to.
        val localRepository = EditChecklistRepository()
        val interactor = EditChecklistInteractor(localRepository)
        val editChecklistRouter = EditChecklistRouter(this)
        presenter = EditChecklistPresenter(this, editChecklistRouter, interactor)
        presenter.bindView(this)

        //Check and make sure we can initialize the activity
        if (intent.hasExtra("assignmentId")) {
            val assignmentId = intent.getStringExtra("assignmentId")
            if (assignmentId != null) {
                // Both flags default to false when absent, which hides the finalize button and
                // passes false as isRequiredQuestions.
                val canFinish = intent.getBooleanExtra("canFinish", false)
                initView(canFinish)
                val isRequired = intent.getBooleanExtra("isRequiredQuestions", false)
                presenter.onViewCreated(assignmentId, isRequired)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the bindView call in onCreate.
        presenter.unbindView()
    }

    override fun publishData(data: List<ViewType<*>>) {
        Log.d("Viper", "publishData: data count = ${data.size}")
        // Only this method attaches the adapter to the RecyclerView. updateAdapter and the insert,
        // update and delete methods change the same adapter's contents without reattaching it.
        editChecklistAdapter.setList(data); // Set the updated list
        recyclerViewCheckList.adapter = editChecklistAdapter
    }

    override fun updateAdapter(data: List<ViewType<*>>) {
        editChecklistAdapter.setList(data)
    }

    override fun deleteComponent(index: Int) {
        editChecklistAdapter.removeElement(index)
    }

    override fun deleteComponents(startIndex: Int, endIndex: Int, itemCount: Int) {
        editChecklistAdapter.removeElements(startIndex, endIndex, itemCount)
    }

    override fun updateComponent(data: ViewType<*>, position: Int) {
        editChecklistAdapter.updateElement(data, position)
    }

    override fun updateComponents(data: List<ViewType<*>>, startIndex: Int) {
        editChecklistAdapter.updateElements(data, startIndex)
    }

    override fun insertComponent(data: ViewType<*>, position: Int?) {
        editChecklistAdapter.insertElement(data, position)
    }

    override fun insertComponents(data: List<ViewType<*>>, position: Int?) {
        editChecklistAdapter.insertElements(data, position)
    }

    override fun scrollAdapterTo(position: Int, offset: Int) {
        // Offset -1 is the contract's default and selects a smooth scroll. Any other value jumps
        // so that the item sits that many pixels from the list's top edge; for example,
        // scrollAdapterTo(4, 0) puts row 4 flush at the top. The cast assumes the layout manager
        // set in initView is a LinearLayoutManager.
        if (offset != -1) {
            (recyclerViewCheckList
                .layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(
                    position,
                    offset
                )
        } else {
            recyclerViewCheckList.smoothScrollToPosition(position)
            recyclerViewCheckList.smoothScrollToPosition(position)
        }
    }

    @Throws(IOException::class)
    override fun openAttachment(attachmentFile: File) {
        val myMime = MimeTypeMap.getSingleton()
        // The authority is the package name plus a fixed suffix and must match a FileProvider
        // declared by the app. getUriForFile throws IllegalArgumentException when it does not
        // match, or when the file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".my.package.name.provider",
            attachmentFile
        )
        val newIntent = Intent(Intent.ACTION_VIEW)
        // Null when MimeTypeMap does not know the extension; the intent then carries the URI with
        // no type.
        val mimeType: String? = myMime.getMimeTypeFromExtension(attachmentFile.extension)
        newIntent.setDataAndType(uri, mimeType)
        // Assigning flags replaces any earlier ones, so NEW_TASK is set first and the other two
        // are added after it. The read grant lets the receiving app open the content URI.
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(newIntent)
        } catch (e: ActivityNotFoundException) {
            toast(
                string(R.string.noAppAlertAttachment),
                Toast.LENGTH_LONG
            )
        }
    }

    override fun showMessage(title: Int, messageResource: Int, message: String) {
        AlertDialogUtility(this).showMessage(title, messageResource, message)
    }

    override fun showLoading(
        message: String,
        statusMessage: String,
        progressText: String,
        isLoading: Boolean
    ) {
        showLoadingScreen(
            message,
            statusMessage,
            progressText,
            configurationModules.colors.c2,
            isLoading
        )
    }

    override fun hideLoading() {
        hideLoadingScreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each known request code reads its own result extras, and a missing extra becomes an
        // empty string before it reaches the presenter.
        if (requestCode == EditChecklistActivity.BARCODE_READER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    presenter.onScanBarCodeSuccess(
                        data.getStringExtra("questionId") ?: "",
                        data.getStringExtra("answerId") ?: "",
                        data.getStringExtra("BarcodeResult") ?: ""
                    )
                } else Log.d("barcode", "No Code detected")
            } else {
                // A non-OK barcode result is only logged, with the result code formatted into a
                // string resource.
                val errorCode: String = String.format(getString(R.string.barcodeErrorFormat), resultCode)
                Log.e("barcode", errorCode)
            }
        } else if (requestCode == EditChecklistActivity.EXPAND_TEXT_REQUEST_CODE) {
            Log.d("expandText", "EXPAND_TEXT_REQUEST_CODE")
            if (resultCode == Activity.RESULT_OK) {
                Log.d("expandText", "RESULT_OK")
                if (data != null) {
                    presenter.onExpandTextResult(
                        data.getStringExtra("questionId") ?: "",
                        data.getStringExtra("answerId") ?: "",
                        data.getStringExtra("commentaryId") ?: ""
                    )
                } else Log.d("expandText", "No expandText detected")
            } else {
                Log.e("expandText", "RESULT is CANCELED")
            }
        } else if (requestCode == EditChecklistActivity.TACK_IMAGE_REQUEST_CODE) {
            Log.d("tackImage", "TACK_IMAGE_REQUEST_CODE")
            if (resultCode == Activity.RESULT_OK) {
                Log.d("tackImage", "RESULT_OK")
                if (data != null) {
                    presenter.onTackImageSuccess(
                        data.getStringExtra("questionId") ?: ""
                    )
                } else Log.d("tackImage", "No Image detected")
            } else {
                Log.e("tackImage", "RESULT is CANCELED")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private fun initView(canFinish: Boolean) {
        //Presentation methods
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Colors come from configurationModules. c1 is used for the status bar and backgrounds,
        // and c2 for the buttons and, in showLoading, the loading screen.
        changStatusBarColor(configurationModules.colors.c1)
        editChecklistContainer.setBackgroundColor(configurationModules.colors.c1)
        buttonBackChecklistDetails.setBackgroundColor(configurationModules.colors.c2)
        recyclerViewCheckList.setBackgroundColor(configurationModules.colors.c1)

        //Recycler settings
        recyclerViewCheckList.layoutManager = PreCachingLayoutManager(this)
        // Keeps up to 20 off-screen row views cached, so scrolling back to them does not rebind
        // them.
        recyclerViewCheckList.setItemViewCacheSize(20)

        buttonBackChecklistDetails.setOnClickListener {
            presenter.onBackClicked()
        }

        val buttonFinalizeChecklist: Button = buttonFinalizeChecklist
        // When finishing is not allowed, the button is INVISIBLE rather than GONE, so it still
        // takes its space in the layout, and it gets no click listener.
        when (canFinish) {
            true -> {
                buttonFinalizeChecklist.visibility = View.VISIBLE
                buttonFinalizeChecklist.setBackgroundColor(configurationModules.colors.c2)
                buttonFinalizeChecklist.setOnClickListener {
                    presenter.finalizeChecklist()
                }
            }
            false -> {
                buttonFinalizeChecklist.visibility = View.INVISIBLE
            }
        }
        // Any touch on the list hides the keyboard and the presenter's snack bar. Returning false
        // leaves the event to the RecyclerView, so scrolling still works; performClick is called
        // for accessibility.
        recyclerViewCheckList.setOnTouchListener { v, _ ->
            v.performClick()
            this.hideKeyboard()
            presenter.hideSnackBar()
            false
        }
    }

    companion object {
        /**
         * The extra keys written here are the ones onCreate reads, so renaming a key on one side
         * requires renaming it on the other.
         */
        fun launch(
            context: Context,
            assignmentID: String,
            isRequiredQuestions: Boolean,
            canFinish: Boolean
        ) {
            val intent = Intent(context, EditChecklistActivity::class.java)
            intent.putExtra("assignmentId", assignmentID)
            intent.putExtra("isRequiredQuestions", isRequiredQuestions)
            intent.putExtra("canFinish", canFinish)
            context.startActivity(intent)
        }

        /**
         * Only the barcode, expand-text and take-image codes are matched in onActivityResult; any
         * other code falls through to the superclass.
         */
        public const val REQUEST_LOCATION_CODE = 9
        public const val BARCODE_READER_REQUEST_CODE = 11
        public const val EXPAND_TEXT_REQUEST_CODE = 13
        public const val TACK_IMAGE_REQUEST_CODE = 16
    }

}
