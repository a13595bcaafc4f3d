// Stand-in for the game's telemetry server: a small HTTP server on 127.0.0.1 that takes the POSTed
// bodies, prints each, answers with its status (200 unless told otherwise) and keeps what it received.
package game.server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class TelemetryServer(status: Int = 200) : AutoCloseable {

    val received = LinkedBlockingQueue<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/telemetry/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            println(body)
            received.add(body)
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/telemetry/"

    override fun close() = server.stop(0)
}
