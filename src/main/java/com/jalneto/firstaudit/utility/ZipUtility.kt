package com.jalneto.firstaudit.utility

import com.jalneto.firstaudit.extensions.debugFile
import com.jalneto.firstaudit.extensions.tempFile

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.InflaterInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtility {

    fun unzip(destDirectory: String, fileName: String) {
        val destinationDir = File(destDirectory)
        if (!destinationDir.exists()) {
            destinationDir.mkdir()
        }
        val fis = FileInputStream(File(destDirectory, fileName))
        // The size from available() ends the range; a file shorter than 8 bytes makes copyOfRange
        // throw.
        val available = fis.available()
        val serverBytes = fis.use { it.readBytes() }
        // Skip the first 8 bytes, inflate the rest and write it back over the same file
        val subServerBytes = serverBytes.copyOfRange(8, available)
        val bais = ByteArrayInputStream(subServerBytes)
        val zis = InflaterInputStream(bais)
        val bufferedInputStream = zis.buffered()
        // The whole input is already in memory, so reopening the same file for writing cannot cut
        // off what is being inflated.
        bufferedInputStream.use { input -> FileOutputStream(File(destDirectory, fileName)).use { output -> input.copyTo(output)}}
        fis.close()
        bais.close()
    }

    fun zip(fileName: String, files: List<File>, delete: Boolean = false): File {
        val targetFile = tempFile(fileName)
        val fos = FileOutputStream(targetFile)
        val zos = ZipOutputStream(fos)
        // Both streams are closed also when a file cannot be added.
        zos.use {
            for(file in files) {
                // Only regular files are added, flat by name; two files sharing a name make
                // putNextEntry throw before the file is opened.
                if(file.isFile) {
                    zos.putNextEntry(ZipEntry(file.name))
                    val fis = FileInputStream(file)
                    val bufferedInputStream = fis.buffered()
                    bufferedInputStream.use { input -> input.copyTo(zos) }
                    fis.close()

                    // debugFile is never deleted, even with delete set.
                    if(delete && file.name != debugFile.name) {
                        file.delete()
                    }
                }
            }
        }
        fos.close()
        return targetFile
    }
}
