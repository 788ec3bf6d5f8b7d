/*
 * Builds file locations in the app's internal storage and writes bitmaps or Base64 data into them.
 * Locations are grouped by assignment id or user id into image, signature, attachment and global
 * signature folders, plus a pdfPreview temp area and a debug area. Path helpers only build
 * strings, while the matching file helpers first create the parent folder with mkdirs, so callers
 * can write to the returned File at once. Every writer catches any exception, prints its stack
 * trace and still returns the target file or path, so the result may be missing or partly written.
 * The File extensions report size by dividing the byte length by 1024 for each unit.
 */
package com.jalneto.firstaudit.extensions

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.jalneto.firstaudit.App
import java.io.File
import java.io.FileOutputStream

/**
 * The result ends with a separator and the subfolder helpers add another one, so their strings
 * hold a doubled separator, which java.io.File collapses when the path is turned into a File.
 */
fun baseDirectoryPath(assignmentId: String): String = "${App.instance!!.getFilesDir()}${File.separator}assignmentFiles${File.separator}${assignmentId}${File.separator}"
fun baseUserDirectoryPath(userID: String): String = "${App.instance!!.getFilesDir()}${File.separator}userFiles${File.separator}${userID}${File.separator}"
/**
 * This root is built from dataDir rather than getFilesDir, so it is a separate tree from the one
 * baseDirectoryPath uses, and the internal removal code below works only on this tree.
 */
fun getBaseInternalAssignmentDirectory(): String = "${App.instance!!.applicationInfo.dataDir}${File.separator}assignmentFiles${File.separator}"
fun getBaseInternalChecklistDirectory(): String = "${App.instance!!.getFilesDir()}${File.separator}checklistFiles${File.separator}"
fun termsChecklistFile(fileName: String): File {
    val parentDirectory = File(getBaseInternalChecklistDirectory())
    if(!parentDirectory.exists())parentDirectory.mkdirs()
    return File(parentDirectory,fileName)
}
fun baseInternalDirectoryPath(assignmentId: String): String = "${getBaseInternalAssignmentDirectory()}${assignmentId}${File.separator}"
fun imageDirectoryPath(assignmentId: String): String = "${baseDirectoryPath(assignmentId)}${File.separator}image${File.separator}"
fun imageFile(assignmentId: String, imageName: String): File {
    val parentDirectory = File(imageDirectoryPath(assignmentId))
    if(!parentDirectory.exists())
        parentDirectory.mkdirs()
    return File(parentDirectory,imageName)
}
fun signatureDirectoryPath(assignmentId: String): String = "${baseDirectoryPath(assignmentId)}${File.separator}signature${File.separator}"
fun signatureFile(assignmentId: String, signatureName: String): File {
    val parentDirectory = File(signatureDirectoryPath(assignmentId))
    if(!parentDirectory.exists())
        parentDirectory.mkdirs()
    return File(parentDirectory,signatureName)
}
fun attachmentDirectoryPath(assignmentId: String): String = "${baseDirectoryPath(assignmentId)}${File.separator}attachment${File.separator}"
fun attachmentUserDirectoryPath(userID: String): String = "${baseUserDirectoryPath(userID)}${File.separator}attachment${File.separator}"
fun attachmentFile(assignmentId: String, attachmentName: String): File {
    val parentDirectory = File(attachmentDirectoryPath(assignmentId))
    if(!parentDirectory.exists())
        parentDirectory.mkdirs()
    return File(parentDirectory,attachmentName)
}
fun attachmentUserFile(userID: String, attachmentName: String): File {
    val parentDirectory = File(attachmentUserDirectoryPath(userID))
    if(!parentDirectory.exists())
        parentDirectory.mkdirs()
    return File(parentDirectory,attachmentName)
}
fun globalSignatureDirectoryPath(assignmentId: String): String = "${baseDirectoryPath(assignmentId)}${File.separator}globalSignature${File.separator}"
fun globalSignatureFile(assignmentId: String, globalSignatureName: String): File {
    val parentDirectory = File(globalSignatureDirectoryPath(assignmentId))
    if(!parentDirectory.exists())
        parentDirectory.mkdirs()
    return File(parentDirectory,globalSignatureName)
}
/**
 * "temp" goes through as if it were an assignment id, so preview images sit under
 * assignmentFiles/temp/pdfPreview, and removeDirectoryForAssignmentID("temp") would delete them.
 */
fun tempDirectoryPath(): String = "${baseDirectoryPath("temp")}${File.separator}pdfPreview${File.separator}"
fun tempFile(fileName: String): File{
    val parentDirectory = File(tempDirectoryPath())
    if(!parentDirectory.exists())
        parentDirectory.mkdirs()
    return File(parentDirectory, fileName)
}
/**
 * Each question gets its own subfolder inside the preview area, created on demand.
 */
fun tempQuestionFile(questionID: String,fileName: String): File{
    val parentDirectory = File(tempDirectoryPath(), questionID)
    if (!parentDirectory.exists())parentDirectory.mkdirs()
    return File(parentDirectory, fileName)

}
/**
 * The image is written only when no file of that name exists yet, so a second call with the same
 * name returns the old image and ignores the new bitmap.
 */
fun savePdfImage(finalBitmap: Bitmap, name: String): File {
    val file = tempFile("$name.jpg")
    if (!file.exists()) {
        try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return file
}
fun saveQuestionsPdfImage(finalBitmap: Bitmap, name: String, fileName: String): File {
    // The third argument names the question subfolder and name becomes the file name, for example
    // name "p1" and fileName "q7" give pdfPreview/q7/p1.jpg.
    val file = tempQuestionFile(fileName, "$name.jpg")
    if (!file.exists()) {
        try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    return file
}
/**
 * Removes the whole per-assignment tree under the files directory, including its images,
 * signatures, attachments and global signatures.
 */
fun removeDirectoryForAssignmentID(assignmentId: String) {
    val parentDirectory = File(baseDirectoryPath(assignmentId))
    if(!parentDirectory.exists())
        parentDirectory.mkdir()
    parentDirectory.deleteRecursively()
}
fun removeInternalDirectoryForAssignmentID(assignmentId: String) {
    val parentDirectory = File(baseInternalDirectoryPath(assignmentId))
    if(!parentDirectory.exists())
        parentDirectory.mkdir()
    parentDirectory.deleteRecursively()
    // After the assignment folder is gone, the shared assignmentFiles root is removed too if
    // nothing is left in it. listFiles returning null is treated the same as an empty folder.
    val internalParentDirectory = File(getBaseInternalAssignmentDirectory())
    if(internalParentDirectory.exists()){
        val files = internalParentDirectory.listFiles()
        if(files == null || files.isEmpty()){
            internalParentDirectory.deleteRecursively()
        }
    }
}
/**
 * Any existing file is deleted and recreated first, so the new JPEG always replaces the old one,
 * unlike savePdfImage.
 */
fun saveImage(assignmentId: String, imageName: String, bitmap: Bitmap): File {
    val file = imageFile(assignmentId,imageName)

    try {
        if (file.exists()) {
            file.delete()
        }
        if (!file.exists()) {
            file.createNewFile()
        }

        val out = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
        out.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return file
}
/**
 * Signatures at most destWidth wide are written at their original size. Android ignores the
 * quality value of 70 for PNG, because PNG is lossless.
 */
fun saveSignature(assignmentId: String,signatureName: String,bitmap: Bitmap, destWidth: Int = 400,isGlobalSignature: Boolean = false): File {
    var bmp: Bitmap? = null
    val width = bitmap.width
    val height = bitmap.height
    // The height shrinks by the same ratio as the width, so the aspect ratio is kept. For example,
    // 1000x600 with destWidth 400 gives k = 2.5 and a 400x240 result. destWidth must be positive.
    if (width > destWidth) {
        val k = width.toFloat() / destWidth
        val lastH = (height / k).toInt()

        bmp = Bitmap.createScaledBitmap(bitmap, destWidth, lastH, true)
        Log.d("signature","size: ${bitmap.width},${bitmap.height}")
        Log.d("signature","size: ${bmp!!.width},${bmp.height}")
    }
    // The flag only chooses between the globalSignature and signature subfolders of the same
    // assignment.
    val file = if (isGlobalSignature)globalSignatureFile(assignmentId, signatureName) else signatureFile(assignmentId,signatureName)

    try {
        if (file.exists()) {
            file.delete()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
        val out = FileOutputStream(file)
        if (bmp != null)
            bmp.compress(Bitmap.CompressFormat.PNG, 70, out)
        else
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)
        out.flush()
        out.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return file
}
/**
 * data must be Base64 text. If decoding fails, the exception is caught and the path is still
 * returned, pointing at whatever file already exists there.
 */
fun savePDFToDirectory(assignmentId: String, attachmentName: String, data: String): String{
    val file = attachmentFile(assignmentId, attachmentName)
    try {
        val encoded = data.toByteArray(charset("UTF-8"))
        val decoded = Base64.decode(encoded, Base64.DEFAULT)
        if (file.exists())  file.delete()
        if (!file.exists()) file.createNewFile()
        // Opening with append set to false truncates the file, and use closes the stream even if
        // the write throws.
        FileOutputStream(file, false).use { out ->
            out.write(decoded)
            out.flush()
        }
    } catch (e: Exception) {
        e.printStackTrace()

    }
    return file.absolutePath
}
fun debugDirectoryPath(): String = "${baseDirectoryPath("debug")}${File.separator}"
/**
 * A fixed file named debug_report in the debug area, whose folder is created on each access.
 */
val debugFile: File
    get() = debugFile("debug_report")
fun debugFile(fileName: String): File {
    val parentDirectory = File(debugDirectoryPath())
    if(!parentDirectory.exists())
        parentDirectory.mkdirs()
    return File(parentDirectory,fileName)
}
/**
 * The parent folder of path is not created here, so it must already exist for createNewFile and
 * the write to succeed.
 */
fun saveEditImage(path: String, bitmap: Bitmap): File {
    val file = File(path)

    try {
        if (file.exists()) {
            file.delete()
        }
        if (!file.exists()) {
            file.createNewFile()
        }

        val out = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
        out.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return file
}
/**
 * Deletion is tried up to three ways, each only if the file still exists: a plain delete, a delete
 * through the canonical path, and Context.deleteFile by name, which looks only in the app's files
 * directory.
 */
fun deleteFileFromDB(file: File?) {
    if(file == null) {
        Log.d("pdfFile", "pdfFile is null")
        return
    }
    if (file.exists()) {
        file.delete()
        Log.d("pdfFile", "pdfFile is delete")
        if (file.exists()) {
            file.canonicalFile.delete()
            if (file.exists()) {
                App.instance!!.applicationContext.deleteFile(file.name)
            }
        }
    }
}
/**
 * A missing file reports 0.0. For example, 1536 bytes gives sizeInKb 1.5 and sizeStrWithKb(1)
 * gives "1.5Kb". With 0 decimals the formatter rounds half up, giving "2Kb", and the decimal mark
 * follows the default locale.
 */
val File.size get() = if (!exists()) 0.0 else length().toDouble()
val File.sizeInKb get() = size / 1024
val File.sizeInMb get() = sizeInKb / 1024
val File.sizeInGb get() = sizeInMb / 1024
val File.sizeInTb get() = sizeInGb / 1024
/**
 * size is a Double, so this yields text such as "1536.0", and sizeStrWithBytes then yields
 * "1536.0b".
 */
fun File.sizeStr() = size.toString()
fun File.sizeStrInKb(decimals: Int = 0) = "%.${decimals}f".format(sizeInKb)
fun File.sizeStrInMb(decimals: Int = 0) = "%.${decimals}f".format(sizeInMb)
fun File.sizeStrInGb(decimals: Int = 0) = "%.${decimals}f".format(sizeInGb)
fun File.sizeStrWithBytes() = "${sizeStr()}b"
fun File.sizeStrWithKb(decimals: Int = 0) = "${sizeStrInKb(decimals)}Kb"
fun File.sizeStrWithMb(decimals: Int = 0) = "${sizeStrInMb(decimals)}Mb"
fun File.sizeStrWithGb(decimals: Int = 0) = "${sizeStrInGb(decimals)}Gb"
