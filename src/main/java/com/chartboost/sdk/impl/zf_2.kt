package com.chartboost.sdk.impl

import android.content.res.Resources
import java.io.InputStreamReader

/**
 * Class to read contents from a raw file
 */
class zf_2(private val resources: Resources) {
    /**
     * read the raw file
     */
    fun a(id: Int):String? {
        // Any failure, such as an unknown id, is logged and returns null instead of throwing.
        return try {
            // use closes the reader and the raw stream, even on failure.
            resources.openRawResource(id).use { inputStream ->
                InputStreamReader(inputStream, Charsets.UTF_8).buffered().use { reader ->
                    reader.readText()
                }
            }
        } catch (e: Exception) {
            kb_2.b("Raw resource file exception", e)
            null
        }
    }
}
