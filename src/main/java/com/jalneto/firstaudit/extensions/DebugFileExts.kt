package com.jalneto.firstaudit.extensions

import java.io.File

// Kept apart from StorageExts.kt: these JVM getters share names with getDebugFile() and File.sizeInMb.
val debugFile: File
    get() = getDebugFile()

fun getSizeInMb(file: File): Double = file.sizeInMb
