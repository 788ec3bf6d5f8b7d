// Stands in for Anko's alert DSL (AlertBuilder over android.app.AlertDialog, customView, verticalLayout, editText).
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

class AlertBuilder<out D : DialogInterface>(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * Each property also keeps its last value for reading, whereas the properties of Anko's
     * builder have no usable getter.
     */
    var icon: Drawable? = null
        set(v) { field = v; builder.setIcon(v) }
    var title: CharSequence? = null
        set(v) { field = v; builder.setTitle(v) }
    var message: CharSequence? = null
        set(v) { field = v; builder.setMessage(v) }
    var titleResource: Int = 0
        set(v) { field = v; builder.setTitle(v) }
    var messageResource: Int = 0
        set(v) { field = v; builder.setMessage(v) }
    var isCancelable: Boolean = true
        set(v) { field = v; builder.setCancelable(v) }
    var customView: View? = null
        set(v) { field = v; builder.setView(v) }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AlertBuilder<DialogInterface>(this).apply(init)

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = AlertBuilder<DialogInterface>(this).apply {
    if (title != null) this.title = title
    this.message = message
    init?.invoke(this)
}

fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    // The DSL's views go inside a FrameLayout that becomes the dialog's view and can hold several
    // of them, whereas Anko uses the DSL's single top view as the custom view.
    customView = FrameLayout(ctx).apply(dsl)
}

fun ViewManager.verticalLayout(init: LinearLayout.() -> Unit): LinearLayout =
    add(LinearLayout((this as View).context).apply { orientation = LinearLayout.VERTICAL; init() })

fun ViewManager.editText(init: EditText.() -> Unit): EditText = add(EditText((this as View).context).apply(init))

private fun <V : View> ViewManager.add(view: V): V {
    addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return view
}
