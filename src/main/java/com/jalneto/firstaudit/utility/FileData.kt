package com.jalneto.firstaudit.utility

/**
 * One file part of a multipart upload; a null type is sent as application/octet-stream.
 */
class FileData(val fileName: String, val content: ByteArray, val type: String?)
