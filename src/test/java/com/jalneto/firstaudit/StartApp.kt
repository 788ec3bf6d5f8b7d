/*
 * Runs with native graphics, so drawing views gives real pixels. The test resolves the launcher
 * activity, builds it with the launch intent, and idles the main looper so that posted work and
 * any dialog appear. It then draws the window and the latest showing dialog into one bitmap and
 * saves it.
 */
package com.jalneto.firstaudit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.preference.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: launches the activity that the manifest's enabled launcher entry names, as the device's
 * launcher would, and writes a picture of the screen to target/screens/login.png.
 * -Dbackend=<url> sets the app's backend setting first, as a user would in Settings.
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("backend")?.let {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.connection), it).commit()
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // If several enabled launcher entries match, the first one returned is used.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        // An activity-alias entry names its real class in targetActivity. That class is built,
        // while the intent keeps the alias name.
        val target = info.targetActivity ?: info.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(target) as Class<Activity>,
            launch.setClassName(app.packageName, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        root.draw(canvas)
        // A dialog has its own window, so it is drawn centred over the screen. For example, a root
        // 1080 wide and a dialog 900 wide give an x offset of 90. save and restore undo the
        // translation.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.save()
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        // The relative path resolves against the working directory. mkdirs creates target/screens
        // if it is missing.
        val out = File("target/screens/login.png").apply { parentFile.mkdirs() }
        out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${out.absolutePath}")
    }
}
