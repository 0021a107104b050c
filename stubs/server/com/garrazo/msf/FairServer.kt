// Stand-in for the fair server's app-config endpoint, which can't be had here (tests only): an HTTP
// server on 127.0.0.1 and a free port answering GET /api/app-config with the credentials it was given.
package com.garrazo.msf

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class FairServer(token: String, orgId: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        val body = JSONObject().put("mist", JSONObject().put("token", token).put("org_id", orgId))
            .toString().toByteArray()
        server.createContext("/api/app-config") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** The value for the msf.config.url setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/app-config"

    override fun close() = server.stop(0)
}
