/*
 * Gathers bitmap handling: starting camera or gallery capture, reading a captured or picked Uri,
 * converting between bitmaps and base64, and shrinking images by width and JPEG quality.
 * launchCamera stores the target in imageUri before the capture returns, so the caller reads it
 * afterwards. The decoders return null when input cannot be read, except base64ToBitmap, which
 * throws.
 */
package com.jalneto.firstaudit.helper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.jalneto.firstaudit.App
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Camera and gallery intents (request codes 1 and 0), base64 conversion and the resizing used for
 * uploads and the PDF.
 */
object ImageHelper {
    // Where the camera writes the photo that launchCamera asked for.
    var imageUri: Uri? = null

    fun launchCamera(activity: Activity) {
        // The name carries the current time in milliseconds, so each capture gets its own file in
        // the app's files directory.
        val file = File(activity.filesDir, "camera_${System.currentTimeMillis()}.jpg")
        imageUri = FileProvider.getUriForFile(activity, activity.packageName + ".my.package.name.provider", file)
        // The grant flags let the camera app write the photo into this content Uri, which it could
        // not reach otherwise.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, 1)
    }

    fun choosePhotoFromGallery(activity: Activity) {
        activity.startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0)
    }

    /**
     * Returns null when the stream cannot be opened or decoded; exceptions are printed and
     * swallowed.
     */
    fun uriToImage(uri: Uri): Bitmap? = try {
        App.instance!!.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun deleteUriFromMemory(uri: Uri) {
        try {
            App.instance!!.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getBitmap(base64: String?): Bitmap? = try {
        // Malformed base64 makes decode throw, and undecodable bytes make decodeByteArray return
        // null; both end as null.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }

    fun base64ToBitmap(base64: String): Bitmap = getBitmap(base64)!!

    fun bitMapToPngString(bitmap: Bitmap): String = toBase64(bitmap, Bitmap.CompressFormat.PNG, 100)

    // JPEG keeps no alpha, so transparent parts (signatures) are put on white first.
    fun bitMapToJPGString(bitmap: Bitmap?): String =
        if (bitmap == null) "" else toBase64(setBackgroundForBitmap(bitmap, Color.WHITE), Bitmap.CompressFormat.JPEG, 100)

    private fun toBase64(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(format, quality, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * [0] = width in pixels, [1] = JPEG quality, from the default preferences sizeKey/qualityKey.
     */
    fun getPDFPreference(sizeKey: String, qualityKey: String): IntArray {
        // Values are read as strings and parsed, so a stored string or int both work; missing or
        // unparsable values fall back to 1024 and 80.
        val prefs = PreferenceManager.getDefaultSharedPreferences(App.instance!!).all
        return intArrayOf(
            prefs[sizeKey]?.toString()?.toIntOrNull() ?: 1024,
            prefs[qualityKey]?.toString()?.toIntOrNull() ?: 80
        )
    }

    fun resizeMyBitmap(bitmap: Bitmap, size: Int, quality: Int): Bitmap? {
        val bytes = convertBitmapToByteArray(bitmap, size, quality)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    // Scaled down to the width size (never up) and compressed as JPEG with quality.
    fun convertBitmapToByteArray(bitmap: Bitmap, size: Int, quality: Int): ByteArray {
        val scaled = if (bitmap.width > size)
            // Example: 4000x3000 with size 1024 gives 1024x768; the height uses integer arithmetic
            // and rounds down.
            Bitmap.createScaledBitmap(bitmap, size, bitmap.height * size / bitmap.width, true)
        else bitmap
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    fun mergeBitmap(base: Bitmap, overlay: Bitmap): Bitmap {
        // copy yields a mutable ARGB_8888 bitmap, since a Canvas needs a mutable target, and base
        // stays untouched. The overlay is drawn at the top-left without scaling.
        val result = base.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(result).drawBitmap(overlay, 0f, 0f, null)
        return result
    }

    fun getThumbnailFromImage(path: String): Bitmap? {
        // inSampleSize 4 decodes at a quarter of each dimension, saving memory before cropping to
        // 200x200.
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 4 }) ?: return null
        return ThumbnailUtils.extractThumbnail(bitmap, 200, 200)
    }

    fun setBackgroundForBitmap(bitmap: Bitmap, color: Int): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(color)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return result
    }
}

// Scales so that the longer side is size pixels, keeping the aspect ratio.
fun Bitmap.scale(size: Int): Bitmap {
    // Example: 400x200 with size 100 gives factor 0.25 and 100x50. maxOf(1, …) keeps a very thin
    // side from reaching zero, and a size above the longer side enlarges.
    val factor = size.toFloat() / maxOf(width, height)
    return Bitmap.createScaledBitmap(this, maxOf(1, (width * factor).toInt()), maxOf(1, (height * factor).toInt()), true)
}
