// Stands in for Anko's async helpers: doAsync on a background executor, results posted to the main thread.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

internal val ankoExecutor = Executors.newCachedThreadPool { r -> Thread(r, "anko-async").apply { isDaemon = true } }

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = { it.printStackTrace() },
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return ankoExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t)
            // Rethrowing after the handler makes the returned Future fail, whereas Anko's doAsync
            // ends normally once the handler has run.
            throw t
        }
    }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else mainHandler.post { f(ref) }
    return true
}

fun <T : Activity> AnkoAsyncContext<T>.activityUiThread(func: (T) -> Unit): Boolean {
    val activity = weakRef.get() ?: return false
    if (activity.isFinishing) return false
    activity.runOnUiThread { func(activity) }
    return true
}

fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit) {
    mainHandler.post { f(weakRef.get()) }
}
