/*
 * Gathers stored app settings and login data with the debug log into a zip, encrypts it with AES
 * and hands it to a send intent; it also appends exception reports to that log and decrypts debug
 * files bundled in the assets. sendDebugFile writes temporary files with tempFile, zips them
 * through ZipUtility, passes the zip to createEncryptFile and shares the result through a
 * FileProvider URI. encryptCipher and decryptCipher build matching ciphers with the same key and
 * IV, so data produced by one is read back by the other. writeExceptionError adds to the same
 * debugFile that sendDebugFile packs.
 */
package com.jalneto.firstaudit.helper

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.R
import com.jalneto.firstaudit.extensions.DelegatesExt
import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.string
import com.jalneto.firstaudit.extensions.tempDirectoryPath
import com.jalneto.firstaudit.extensions.tempFile
import com.jalneto.firstaudit.utility.ZipUtility
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DebugHelper {

    fun sendDebugFile(ctx: Context){
        // Each preference delegate reads its key when accessed and yields an empty string if
        // nothing is stored.
        val sharedPrefsConfiguration: String by DelegatesExt.preference(
            ctx,
            "keyAppConfiguration",
            ""
        )
        val sharedPrefsJsonString: String by DelegatesExt.preference(
            ctx,
            "KEYJsonString",
            ""
        )
        val sharedPrefsPassword: String by DelegatesExt.preference(
            ctx,
            "KeyUserPassword",
            ""
        )
        val sharedPrefsUserName: String by DelegatesExt.preference(
            ctx,
            "KeyUserName",
            ""
        )
        val connectionString =
            App.prefsDefault?.getString(ctx.resources.getString(R.string.connection), "")
        val newAPI =
            App.prefsDefault!!.getBoolean(ctx.resources.getString(R.string.connectWithAPI2Key), true)

            //Create file with user data

        val debugDirectory = File(tempDirectoryPath())
        // Clears whatever an earlier run left in the temp directory before new files are written
        // there.
        if (debugDirectory.exists()) {
            debugDirectory.deleteRecursively()
        }

        val debugFileConfiguration =
            tempFile("configuration").apply {
                writeText(sharedPrefsConfiguration)
            }

        val debugFileUserData =
            tempFile("userLoginData").apply {
                // One "name: value" pair per line; the stored JSON string is then appended right
                // after the newApi value with no separating newline.
                writeText("userName: $sharedPrefsUserName" +
                        "\n" + "password: $sharedPrefsPassword" +
                        "\n" + "serverLink: $connectionString" +
                        "\n" + "newApi: $newAPI")

               appendText(sharedPrefsJsonString)
            }



            // The timestamp, to the second, keeps each report name distinct from earlier ones.
            val zipName =
                "debug_report_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}"
            var reportFile= ZipUtility.zip(
                zipName,
                arrayListOf(debugFileConfiguration, debugFileUserData, debugFile), true)

            //Create encrypt file
            reportFile = createEncryptFile(reportFile)

            // The authority string must match a FileProvider declared for the app, otherwise
            // getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(
                ctx, ctx.applicationContext.packageName + ".my.package.name.provider",
                reportFile)
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "application/zip"
            sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("helpdesk@vendor.example"))
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI; plain assignment replaces any flags set
            // before.
            sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            sendIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Android ${ctx.string(R.string.preferenceSupportButton)}"
            )
            ctx.startActivity(sendIntent)

    }

    // Appends exception details to the debug file
    fun writeExceptionError(functionName: String , responseString : String , error : String) {
        // Writes a header with the current time and function name, each non-empty section between
        // its own markers, then the footer; with both strings empty only the header and footer
        // lines are added.
        with (debugFile) {
            val c = Calendar.getInstance()
            appendText("******************* ${c.time} $functionName *******************\n")
            if (responseString.isNotEmpty()) {
                appendText("******************* ResponseString *******************\n")
                appendText("$responseString \n")
                appendText("******************* End ResponseString *******************\n")
            }
            if (error.isNotEmpty()) {
                appendText("\n******************* error *******************\n")
                appendText("\n$error\n")
                appendText("******************* End error *******************\n")
            }

        }
        debugFile.appendText("******************* End exceptionHandling $functionName *******************\n")
    }

    // Copies the encrypted debug files from the assets and writes decrypted copies next to them
    fun readDebugFiles(ctx: Context) {
        // list returns the entry names in the debugFolder asset directory; a null result skips the
        // loop and an empty one does nothing.
        var files = App.newInstance.assets.list("debugFolder")
        files?.forEach {

            val debugAssetsIS: InputStream = ctx.assets.open("debugFolder/$it")
            val file: File = tempFile(it)

            // Wraps the stream in a BufferedInputStream only when it isn't one already; both
            // branches copy the asset byte for byte into a temp file of the same name.
            if (debugAssetsIS is BufferedInputStream) {
                debugAssetsIS.use { input ->
                    file.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

            } else {
                BufferedInputStream(debugAssetsIS, DEFAULT_BUFFER_SIZE).use { input ->
                    file.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
            debugAssetsIS.close()

            // Reads the copied file back through the decrypting cipher and writes the plain bytes
            // to a temp file with "_dec" added to the name.
            val fileInputStream = FileInputStream(file)
            val cipherInputStream = CipherInputStream(fileInputStream, decryptCipher())

            if (cipherInputStream is BufferedInputStream) {
                cipherInputStream.use { input ->
                    tempFile(it + "_dec").outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

            } else {
                BufferedInputStream(cipherInputStream, DEFAULT_BUFFER_SIZE).use { input ->
                    tempFile(it + "_dec").outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
            fileInputStream.close()
            cipherInputStream.close()
        }

    }

    /**
     * Streams the file through a CipherInputStream in encrypt mode into a new temp file named
     * after it with "_enc" added, and returns that file; the unencrypted input file stays in
     * place.
     */
    private fun createEncryptFile(file: File): File {
        val fileInputStream = FileInputStream(file)
        val cipherInputStream = CipherInputStream(fileInputStream, encryptCipher())
        val fEncrypt = tempFile(file.name + "_enc")

        if (cipherInputStream is BufferedInputStream) {
            cipherInputStream.use { input ->
                fEncrypt.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } else {
            BufferedInputStream(cipherInputStream, DEFAULT_BUFFER_SIZE).use { input ->
                fEncrypt.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }

        fileInputStream.close()
        return fEncrypt
    }

    /**
     * Built fresh on each call because a Cipher carries stream state; using CBC with the same key
     * and IV as encryptCipher, it reverses that method's output.
     */
    private fun decryptCipher(): Cipher {
        val key: SecretKey = SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY____".toByteArray(Charset.forName("UTF-8")), "AES")
        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key , IvParameterSpec(ByteArray(16)))
        return cipher
    }

    private fun encryptCipher(): Cipher {
        val key: SecretKey = SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY____".toByteArray(Charset.forName("UTF-8")), "AES")
        // PKCS5 padding fills the output to the next whole 16-byte block, adding a full block when
        // the input is already aligned: 1000 bytes become 1008 and 1024 become 1040.
        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key , IvParameterSpec(ByteArray(16)))
        return cipher
    }
}
