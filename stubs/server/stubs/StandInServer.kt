/*
 * Stand-in for the platform's collector and now-playing endpoints, which can't be had here: an HTTP
 * server on 127.0.0.1 that records the bodies POSTed to /collector and serves on /nowplaying the
 * JSON it was last given (404 while it has none).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer : AutoCloseable {
    val collectorPosts = CopyOnWriteArrayList<String>()

    @Volatile
    var nowPlaying: String? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val collectorUrl get() = "http://127.0.0.1:${server.address.port}/collector"
    val nowPlayingUrl get() = "http://127.0.0.1:${server.address.port}/nowplaying"

    init {
        server.createContext("/collector") { exchange ->
            collectorPosts.add(exchange.requestBody.readBytes().decodeToString())
            answer(exchange, 200, "")
        }
        server.createContext("/nowplaying") { exchange ->
            val body = nowPlaying
            if (body == null) answer(exchange, 404, "") else answer(exchange, 200, body)
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    override fun close() = server.stop(0)
}
