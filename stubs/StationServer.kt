// Stand-in for the station's server: serves a weekly grid (by default stubs/grille.txt) over HTTP
// on 127.0.0.1 with the JDK's HTTP server, for runs and tests under Robolectric.
package fr.dallarix.radio.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class StationServer(
    var grille: String = File("stubs/grille.txt").readText(),
    var status: Int = 200,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/grille.txt") { exchange ->
            val body = grille.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /** The address to give the app's "radio.grille.url" setting. */
    val url get() = "http://127.0.0.1:${server.address.port}/grille.txt"

    override fun close() = server.stop(0)
}
