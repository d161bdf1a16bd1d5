// Stand-in for the licence server, which can't be had here. Compiled for tests only (pom.xml adds
// stubs/ to the test sources). It listens on loopback (a free port) and speaks the protocol that
// HttpLicenseServer uses, but refuses everything: POST /v1/challenge answers a fresh challenge;
// registration and every installation call answer ok:false with a rejection code; a download
// answers 404 without a body. It issues no installation, grant, token or update, so nothing can
// pass a licence check through it.
package com.example.barcodescanner.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64

class LicenseServerStandIn : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()

    /** Base URL for HttpLicenseServer, e.g. http://127.0.0.1:40123 */
    val baseUrl: String

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        baseUrl = "http://${server.address.address.hostAddress}:${server.address.port}"
    }

    private fun answer(exchange: HttpExchange) {
        exchange.requestBody.use { it.readBytes() }
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path.startsWith("/v1/updates/download/")) {
            // No update is ever assigned, so there is nothing to download.
            exchange.sendResponseHeaders(404, -1)
            return
        }
        if (exchange.requestMethod != "POST") {
            exchange.sendResponseHeaders(405, -1)
            return
        }
        when (path) {
            "/v1/challenge" -> {
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(ByteArray(32).also { random.nextBytes(it) })
                send(exchange, 200, """{"ok":true,"challenge":"$challenge","server_time_ms":${System.currentTimeMillis()}}""")
            }
            // This server registers no device ...
            "/v1/devices/register" -> send(exchange, 403, """{"ok":false,"error":"ADMIN_REVIEW_REQUIRED"}""")
            // ... so it knows no installation that could ask for anything else.
            in INSTALLATION_CALLS -> send(exchange, 403, """{"ok":false,"error":"DEVICE_NOT_REGISTERED"}""")
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
    }

    private companion object {
        val INSTALLATION_CALLS = setOf(
            "/v1/email/start",
            "/v1/email/verify",
            "/v1/pro/activate",
            "/v1/license/status",
            "/v1/jobs/reserve",
            "/v1/jobs/commit",
            "/v1/jobs/abort",
            "/v1/recovery/request",
            "/v1/updates/check",
            "/v1/updates/report",
            "/v1/routes/check",
            "/v1/routes/report",
            "/v1/zones/history",
        )
    }
}
