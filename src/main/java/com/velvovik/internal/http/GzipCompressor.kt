/*
 * Gzips a byte array in memory; use closes the stream, writing the GZIP trailer before toByteArray
 * reads the result.
 */
package com.velvovik.internal.http

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

@Throws(IOException::class)
internal fun ByteArray.gzipCompress(): ByteArray {
    val output = ByteArrayOutputStream(size)
    GZIPOutputStream(output).use { gzip ->
        gzip.write(this)
    }
    return output.toByteArray()
}
