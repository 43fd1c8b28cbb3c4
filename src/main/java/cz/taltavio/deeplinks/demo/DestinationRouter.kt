package cz.taltavio.deeplinks.demo

import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder

/**
 * Decides where a followed destination belongs.
 *
 * A link to a demo-shop page is routed in-app; everything else goes to the browser.
 */
internal object DestinationRouter {

    /**
     * Only a single digit 1 to 5 matches, so "/page/6", "/page/01" or a trailing slash go to the
     * browser.
     */
    private val PAGE_PATH = Regex("^/page/([1-5])$")

    /**
     * Where the trampoline sends the user: the page in-app, or a browser.
     * @param shopHost the host the in-app `/page/N` pages live on.
     */
    fun route(url: String, shopHost: String = "deeplinks-shop.example"): Route {
        val u = parse(url) ?: return Route.Browser
        if (!u.protocol.equals("https", true)) return Route.Browser
        if (!u.host.equals(shopHost, true)) return Route.Browser
        // -1 means no explicit port; an explicit 443 is the https default and is treated the same.
        if (u.port != -1 && u.port != 443) return Route.Browser

        // URL.path excludes the query, so query parameters never affect routing.
        val m = PAGE_PATH.matchEntire(u.path ?: "") ?: return Route.Browser
        return Route.InApp(m.groupValues[1].toInt())
    }

    /** True when [url] is a tracking-link (`/c/...`) on the click host. */
    fun isTrackingLink(url: String, clickHost: String): Boolean {
        val u = parse(url) ?: return false
        return u.protocol.equals("https", true) &&
            u.host.equals(clickHost, true) &&
            (u.path ?: "").startsWith("/c/")
    }

    /** The `sc_*` query parameters of a URL, in order and URL-decoded. */
    fun scParams(url: String): List<Pair<String, String>> {
        val u = parse(url) ?: return emptyList()
        val query = u.query ?: return emptyList()

        return query.split('&')
            .filter { it.isNotEmpty() }
            .map { pair ->
                val eq = pair.indexOf('=')
                // A key without '=' gets an empty value. Keys are decoded before the sc_ filter,
                // so "sc%5Fx" counts. Duplicates are kept.
                val key = if (eq < 0) pair else pair.substring(0, eq)
                val value = if (eq < 0) "" else pair.substring(eq + 1)
                decode(key) to decode(value)
            }
            .filter { it.first.startsWith("sc_") }
    }

    private fun parse(url: String): URL? = try {
        URL(url)
    } catch (e: MalformedURLException) {
        null
    }

    // Falls back to the raw value when it is not validly encoded.
    private fun decode(value: String): String = try {
        URLDecoder.decode(value, "UTF-8")
    } catch (e: IllegalArgumentException) {
        value
    }
}
