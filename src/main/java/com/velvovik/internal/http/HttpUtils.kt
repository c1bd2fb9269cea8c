/*
 * Extension helpers for building, sending and reading OkHttp requests. A request can get a user
 * agent and a JSON body, optionally gzipped. execute or enqueue then adds language and charset
 * headers plus a network-only cache policy, and dispatches the request through the shared
 * Services.httpClient. readBody turns a response into text and undoes gzip encoding when it is
 * present. Debug logs depend on SdkConfig debug mode, and logging a request URL also requires
 * network logging to be enabled.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.ExceptionUtils
import com.velvovik.internal.services.Services
import com.velvovik.mediation.LogTagged
import com.velvovik.mediation.api.DebugOptions
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import config.SdkConfig
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream

/**
 * Adds User-Agent only when device info has one; returns the builder so calls can chain.
 */
internal fun Request.Builder.addUserAgent(): Request.Builder {
    Services.appDeviceInfo.userAgent?.let { ua ->
        header("User-Agent", ua)
    }
    return this
}

internal fun Request.Builder.setJsonBody(body: String, compress: Boolean) {
    var byteArray = body.toByteArray()
    if (compress) {
        // If compression throws, neither the new bytes nor the Content-Encoding header are
        // applied. The failure is logged and the uncompressed bytes are posted.
        runCatching {
            byteArray = byteArray.gzipCompress()
            header("Content-Encoding", "gzip")
        }.onFailure {
            Log.println(Log.ERROR, "CAS.AI", "Service: GZip body" + ExceptionUtils.describe(it, StringBuilder(": ")))
        }
    }
    header("Content-Type", "application/json; charset=utf-8")
    header("Accept", "application/json")
    // The media type is null here, so the Content-Type header set above describes the body.
    post(byteArray.toRequestBody(null))
}

@Throws(IOException::class)
internal fun Response.readBody(): String? {
    if (SdkConfig.settings.debugMode) {
        Log.println(
            Log.VERBOSE, "CAS.AI",
            "Service: Http response $code from ${request.url.host} " +
                    "[${System.currentTimeMillis() - sentRequestAtMillis} ms]"
        )
    }

    // A response with no body yields null.
    val body = body ?: return null
    if (header("content-encoding") == "gzip") {
        // Reads the whole body into memory; if the bytes lack the GZIP magic, they are decoded as
        // text unchanged.
        var decoded = body.bytes()
        // Decompress only when the payload starts with the GZIP magic bytes
        if (decoded.size >= 2 && decoded[0] == 31.toByte() && decoded[1] == (-117).toByte()) {
            val output = ByteArrayOutputStream()
            output.use {
                GZIPInputStream(ByteArrayInputStream(decoded)).use { input ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream; zero also ends the loop.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                    }
                    decoded = output.toByteArray()
                }
            }
        }
        // Uses the charset from Content-Type, or UTF-8 when it is absent.
        val charset = body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        return String(decoded, charset)
    }
    return body.string()
}

/**
 * Blocks the caller until a response arrives, and throws IOException on network failure.
 * FORCE_NETWORK bypasses the HTTP cache.
 */
@Throws(IOException::class)
internal fun Request.Builder.execute(logger: LogTagged): Response {
    header("Accept-Language", "en-US")
    header("Accept-Charset", "UTF-8")
    cacheControl(CacheControl.FORCE_NETWORK)
    build().let {
        if (DebugOptions.isNetworkLoggingEnabled() && SdkConfig.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${logger.logTag}: (D) Request: ${it.url}")
        }
        return Services.httpClient.newCall(it).execute()
    }
}

/**
 * Sets the same headers as execute, but runs asynchronously and delivers the outcome to callback.
 */
internal fun Request.Builder.enqueue(callback: Callback, logger: LogTagged) {
    header("Accept-Language", "en-US")
    header("Accept-Charset", "UTF-8")
    cacheControl(CacheControl.FORCE_NETWORK)
    build().let {
        if (DebugOptions.isNetworkLoggingEnabled() && SdkConfig.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${logger.logTag}: (D) Request: ${it.url}")
        }
        Services.httpClient.newCall(it).enqueue(callback)
    }
}
