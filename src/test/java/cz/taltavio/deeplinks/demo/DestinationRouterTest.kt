/*
 * Checks DestinationRouter's three rules on plain URL strings. route sends a link into the app
 * only for https on the shop host with the default port and a path of exactly /page/1 to /page/5;
 * anything else goes to the browser, unreadable text included. isTrackingLink needs https, the
 * click host and a path under /c/. scParams picks out the sc_ query parameters.
 */
package cz.taltavio.deeplinks.demo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DestinationRouterTest {
    @Test
    fun onlyShopPagesOneToFiveOpenInTheApp() {
        val shop = "shop.example"
        // The host compares without regard to case and the query is ignored; an explicit :443
        // counts as the default port.
        assertEquals(Route.InApp(3), DestinationRouter.route("https://SHOP.example/page/3?sc_a=1", shop))
        assertEquals(Route.InApp(1), DestinationRouter.route("https://shop.example:443/page/1", shop))
        // In order: plain http, another host, a non-default port, a page past 5, a trailing slash,
        // and text that is no URL. Each URL is its own assertion message, so a failure names the
        // case.
        listOf(
            "http://shop.example/page/1",
            "https://other.example/page/1",
            "https://shop.example:8443/page/1",
            "https://shop.example/page/6",
            "https://shop.example/page/1/",
            "not a url",
        ).forEach { assertEquals(it, Route.Browser, DestinationRouter.route(it, shop)) }
    }

    @Test
    fun trackingLinksAreHttpsPathsUnderCOnTheClickHost() {
        // Unlike route, the port does not matter here: 8443 passes, and the host again matches
        // without regard to case.
        assertTrue(DestinationRouter.isTrackingLink("https://CLICK.example:8443/c/1", "click.example"))
        assertFalse(DestinationRouter.isTrackingLink("http://click.example/c/1", "click.example"))
        assertFalse(DestinationRouter.isTrackingLink("https://other.example/c/1", "click.example"))
        assertFalse(DestinationRouter.isTrackingLink("https://click.example/page/1", "click.example"))
    }

    @Test
    fun scParamsKeepOrderAndDuplicatesAndDecode() {
        // Worked example: utm is dropped, the two sc_a keep their places, %20 decodes to a space,
        // a bare sc_flag gets an empty value, a malformed %zz is kept as written, and the key is
        // decoded too, so sc%5Fk counts as sc_k.
        assertEquals(
            listOf("sc_a" to "1", "sc_b" to "hello world", "sc_a" to "3", "sc_flag" to "", "sc_bad" to "%zz", "sc_k" to "v"),
            DestinationRouter.scParams("https://s.example/p?sc_a=1&utm=2&sc_b=hello%20world&sc_a=3&sc_flag&sc_bad=%zz&sc%5Fk=v"),
        )
        assertEquals(emptyList<Pair<String, String>>(), DestinationRouter.scParams("https://s.example/p"))
    }
}
