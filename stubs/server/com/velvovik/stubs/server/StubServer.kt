// Stand-in for the SDK's server: remote configs, bids, notices and images on loopback.
package com.velvovik.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.imageio.ImageIO

/**
 * An HTTP server on 127.0.0.1 at a free port, started in-process by tests:
 *
 *     StubServer().start().use { server -> ... server.baseUrl ... }
 *
 * - `GET /config/{casId}`: the file [configDir]/{casId}.json, `{server}` in it replaced by
 *   [baseUrl]; 404 with {"error": ...} for an unknown casId.
 * - `POST /bid`: an OpenRTB 2.5 bid response computed by [StubBidder]; 204 when nothing is bid.
 * - `POST /bid/error`: always 500.
 * - `GET /win`, `/bill`, `/loss`, `/click`, `/imp`: 200, recorded in [notices].
 * - `GET /img/{name}.png`: a 64x64 PNG of one colour, taken from the name.
 */
class StubServer(
    private val configDir: File = File("stubs/server/config"),
) : AutoCloseable {

    @Volatile private var server: HttpServer? = null
    private val noticeLog = CopyOnWriteArrayList<String>()
    private val bidLog = CopyOnWriteArrayList<JSONObject>()

    /** Where the server listens, e.g. "http://127.0.0.1:40123"; only once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:" + checkNotNull(server) { "StubServer not started" }.address.port

    /** Each notice received, as path with query, e.g. "/win?imp=1&price=1.5". */
    val notices: List<String> get() = noticeLog

    /** Each bid request received, as parsed from its body. */
    val bidRequests: List<JSONObject> get() = bidLog

    /** Binds 127.0.0.1 on a free port and starts serving. */
    fun start(): StubServer {
        check(server == null) { "StubServer already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                runCatching { exchange.reply(500, error(e.toString())) }
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val get = exchange.requestMethod == "GET"
        val post = exchange.requestMethod == "POST"
        when {
            post && path == "/bid" -> bid(exchange)
            post && path == "/bid/error" -> exchange.reply(500, error("bid error requested"))
            get && path.startsWith("/config/") -> config(exchange, path.removePrefix("/config/"))
            get && path in NOTICE_PATHS -> {
                noticeLog += exchange.requestURI.toString()
                exchange.reply(200)
            }
            get && path.startsWith("/img/") && path.endsWith(".png") ->
                image(exchange, path.removePrefix("/img/").removeSuffix(".png"))
            else -> exchange.reply(404, error("no route for ${exchange.requestMethod} $path"))
        }
    }

    /** Serves the config file of [casId]; 404 when the name is not plain or has no file. */
    private fun config(exchange: HttpExchange, casId: String) {
        val file = File(configDir, "$casId.json")
        if (!NAME.matches(casId) || !file.isFile) {
            return exchange.reply(404, error("unknown casId: $casId"))
        }
        exchange.reply(200, file.readText().replace("{server}", baseUrl).toByteArray())
    }

    /** Records the request and answers the bids computed from it, or 204 when there are none. */
    private fun bid(exchange: HttpExchange) {
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding")
            ?.contains("gzip", ignoreCase = true) == true
        val body = exchange.requestBody.let { if (gzip) GZIPInputStream(it) else it }
            .readBytes().toString(Charsets.UTF_8)
        val request = runCatching { JSONObject(body) }
            .getOrElse { return exchange.reply(400, error("bid request is not JSON: $it")) }
        bidLog += request
        val response = StubBidder(baseUrl).respond(request)
        if (response == null) return exchange.reply(204)
        exchange.reply(200, response.toString().toByteArray())
    }

    /** A 64x64 PNG of one colour, taken from the hash of [name]. */
    private fun image(exchange: HttpExchange, name: String) {
        if (!NAME.matches(name)) return exchange.reply(404, error("bad image name: $name"))
        val picture = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = name.hashCode() and 0xFFFFFF
        for (x in 0 until 64) for (y in 0 until 64) picture.setRGB(x, y, rgb)
        val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        exchange.reply(200, png, "image/png")
    }

    private fun error(message: String) = JSONObject().put("error", message).toString().toByteArray()

    /** Sends [code] with [body]; an empty body goes with no Content-Type. */
    private fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0), type: String = JSON) {
        if (body.isNotEmpty()) responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        val NAME = Regex("[A-Za-z0-9._-]+")
        val NOTICE_PATHS = setOf("/win", "/bill", "/loss", "/click", "/imp")
    }
}
