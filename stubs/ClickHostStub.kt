/*
 * Stand-in for the click host, deeplinks-click.hosting.example: the tracking-link server that the app
 * requests, which these machines can't reach. A small HTTPS server (the JDK's HttpsServer) that
 * answers each GET from the table in stubs/links.tsv and prints one line a request with the path
 * and the User-Agent it received, since counting clicks is the click host's work. Tests and the
 * launcher run it in-process; stubs/jvm.args points the host at this machine and makes the JVM trust
 * stubs/click-host.p12, its key.
 */
package cz.taltavio.deeplinks.demo.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Serves stubs/links.tsv on [port] (0: a free one) until closed. */
class ClickHostStub(port: Int = 0, dir: File = File("stubs")) : AutoCloseable {
    /** The path of every request received, in order: the clicks counted. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val links: Map<String, Pair<Int, String?>> = File(dir, "links.tsv").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .associate { line ->
            val (path, status, location) = line.split('\t')
            path to (status.toInt() to location.takeIf { it != "-" })
        }

    private val server = HttpsServer.create(InetSocketAddress(port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext(File(dir, "click-host.p12")))
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += path
            println("click host: GET $path User-Agent: ${exchange.requestHeaders.getFirst("User-Agent")}")
            val (status, location) = links[path] ?: (404 to null)
            location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    private fun sslContext(keyStore: File): SSLContext {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}
