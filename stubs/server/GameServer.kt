// Stand-in for the game's server (settings, versions and update files, login check, the caller's
// IP), not rebuilt here: a small HTTP server on 127.0.0.1 that serves the files of a folder as the
// game's CDN does, checks sign-ins at /loginchecknative and tells the caller its address at /ip.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class GameServer(private val root: File, port: Int) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        http.createContext("/") { exchange -> serveFile(exchange) }
        http.createContext("/ip") { exchange ->
            reply(exchange, 200, exchange.remoteAddress.address.hostAddress.toByteArray())
        }
        http.createContext("/loginchecknative") { exchange -> loginCheck(exchange) }
    }

    fun start(): GameServer {
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
    }

    private fun serveFile(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path)
        if (file.isFile) {
            reply(exchange, 200, file.readBytes())
        } else {
            reply(exchange, 404, "Not Found".toByteArray())
        }
    }

    private fun loginCheck(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val uid = query["uid"]
        val body = if (uid.isNullOrEmpty() || query["token"].isNullOrEmpty()) {
            "{\"code\":1,\"msg\":\"uid and token are required\"}"
        } else {
            "{\"code\":0,\"uid\":\"$uid\",\"sdk\":\"${query["sdk"]}\"}"
        }
        reply(exchange, 200, body.toByteArray())
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
