package cz.taltavio.deeplinks.demo

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Follows the redirect chain of a tracking link hop by hop, as long as the
 * redirects stay on [clickHost], and reports where it leads and how long that
 * took.
 *
 * Redirects are followed here rather than by the connection, so every hop is
 * seen and a 304, a non-redirect answer or a missing `Location` is reported as
 * such. No request is ever repeated: a failed hop ends the resolution.
 *
 * Blocks on network I/O, so it must not run on the main thread.
 */
class LinkResolver(
    private val clickHost: String,
    private val userAgent: String,
    private val http: Http = UrlConnectionHttp(),
    private val maxHops: Int = MAX_HOPS,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {

    companion object {
        /** The most requests one resolution makes before giving up. */
        const val MAX_HOPS = 5
    }

    /**
     * The conclusion of one resolution.
     *
     * @property clickMayBeRecorded `false` only when the first request failed
     *   with [NotSentException]: nothing reached the server, so the click is
     *   not counted. `true` for any other failure.
     */
    sealed interface Result {
        /**
         * The chain left [clickHost] for a web page.
         *
         * @property url the page the chain leads to.
         * @property elapsedMs the time the whole resolution took.
         * @property hops the number of requests made.
         */
        data class Destination(val url: String, val elapsedMs: Long, val hops: Int) : Result

        /** The server answered but it was not a redirect, or not to a web page. */
        data class NotValid(val status: Int, val reason: String) : Result

        /** A request failed; see [clickMayBeRecorded] above. */
        data class NetworkError(
            val exception: IOException,
            val clickMayBeRecorded: Boolean,
        ) : Result
    }

    /** Runs the resolution to its single conclusion. See [Result]. */
    fun resolve(trackingUrl: String): Result {
        // Elapsed time runs from before the first request across all hops. The default clock comes
        // from System.nanoTime, which is monotonic, so wall-clock changes do not skew it.
        val origin = clockMs()
        // `hops` = number of the request being made; `status` = the last
        // answer read, reported when the limit is reached.
        var hops = 1
        // This stays 0 only when maxHops is below 1. Then no request is made and the result is
        // NotValid with status 0.
        var status = 0
        var current = trackingUrl
        // With maxHops 5, at most five requests go out. If the fifth still redirects to clickHost,
        // hops becomes 6 and the loop ends.
        while (hops <= maxHops) {
            val response = try {
                // A NotSentException gives clickMayBeRecorded false only on hop 1. Any other
                // IOException, on any hop, gives true.
                http.get(current, userAgent)
            } catch (e: IOException) {
                // Past the first hop the server has already answered once,
                // so the click may have been counted whatever failed now.
                return Result.NetworkError(
                    exception = e,
                    clickMayBeRecorded = hops > 1 || e !is NotSentException,
                )
            } catch (e: RuntimeException) {
                // An exception the Http contract does not name proves nothing
                // about what was sent, so it counts as possibly recorded.
                return Result.NetworkError(IOException("the request failed: $e", e), clickMayBeRecorded = true)
            }
            status = response.status
            // 304 falls in the 3xx range but is not a redirect and has no Location to follow.
            if (!isRedirect(status)) {
                return Result.NotValid(status, "the link server answered HTTP $status")
            }
            // Trimmed, so a Location made only of spaces counts as missing.
            val location = response.location?.trim()
            if (location.isNullOrEmpty()) {
                return Result.NotValid(status, "redirect without a Location header")
            }
            // `Location` may be relative; an absolute URL resolves to itself.
            val next = try {
                URL(URL(current), location)
            } catch (e: MalformedURLException) {
                return Result.NotValid(status, "redirect to an unreadable Location")
            }
            // Only the host is compared, case-insensitively, so a change of scheme or port on
            // clickHost is still followed.
            if (next.host.equals(clickHost, ignoreCase = true)) {
                // Still on the click server: follow it.
                hops++
                current = next.toString()
                continue
            }
            // This is checked only once the chain has left clickHost. java.net.URL stores the
            // protocol in lower case, so "HTTPS" passes as well.
            if (next.protocol != "https" && next.protocol != "http") {
                return Result.NotValid(status, "redirect to a non-web URL")
            }
            // hops counts every request made, including the last one, whose redirect left
            // clickHost.
            return Result.Destination(next.toString(), elapsedMs = clockMs() - origin, hops = hops)
        }
        // status here is the last 3xx read, because only redirects that stay on clickHost reach
        // this point.
        return Result.NotValid(status, "too many redirects (more than $maxHops)")
    }

    private fun isRedirect(status: Int) = status in 300..399 && status != 304

    /**
     * One GET, without following anything. Redirects belong to [resolve];
     * this only has to say what came back, and throw [NotSentException] when
     * the request did not leave the process.
     */
    fun interface Http {
        @Throws(IOException::class)
        fun get(url: String, userAgent: String): Response
    }

    /** One answer: a status, plus the `Location` the server named. */
    data class Response(val status: Int, val location: String?)

    /** A plain [HttpURLConnection] GET that follows no redirects and uses no cache. */
    class UrlConnectionHttp(
        private val connectTimeoutMs: Int = 5_000,
        private val readTimeoutMs: Int = 8_000,
    ) : Http {

        @Throws(IOException::class)
        override fun get(url: String, userAgent: String): Response {
            val connection = try {
                // openConnection does not connect. A URL whose connection is not HTTP, such as
                // ftp:, gives null here and is reported as not sent.
                URL(url).openConnection() as? HttpURLConnection
            } catch (e: IOException) {
                throw NotSentException("cannot request $url: $e", e)
            } ?: throw NotSentException("not an http(s) URL: $url")
            try {
                try {
                    connection.requestMethod = "GET"
                    // Turned off so that each hop comes back to resolve, which counts and checks
                    // it.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = connectTimeoutMs
                    connection.readTimeout = readTimeoutMs
                    // Turned off so that no hop is answered from a response cache instead of the
                    // server.
                    connection.useCaches = false
                    connection.setRequestProperty("User-Agent", userAgent)
                    connection.connect()
                } catch (e: IOException) {
                    // Failures up to and including connect() are reported as
                    // requests that were not sent.
                    throw NotSentException("could not connect: $e", e)
                } catch (e: RuntimeException) {
                    throw NotSentException("could not prepare the request: $e", e)
                }
                // From here on the request may have been sent.
                val status = try {
                    // This sends the request if it has not been sent yet and reads the status
                    // line. An IOException here passes through as a plain IOException, which
                    // resolve treats as possibly recorded. A value of -1 means no valid status
                    // could be read, and resolve reports it as not a redirect.
                    connection.responseCode
                } catch (e: RuntimeException) {
                    throw IOException("the request failed: $e", e)
                }
                // getHeaderField gives null when the header is absent, and resolve then reports a
                // redirect without Location.
                return Response(status = status, location = connection.getHeaderField("Location"))
            } finally {
                // This runs on every path once a connection was obtained, including the not-sent
                // failures during setup.
                connection.disconnect()
            }
        }
    }

    /** Thrown by [Http] when the request did not leave the process. */
    class NotSentException(message: String, cause: Throwable? = null) : IOException(message, cause)
}
