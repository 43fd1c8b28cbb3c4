/*
 * Checks AppUserAgent's pure string helpers: format builds a browser-like header and appends the
 * app token, and clean cuts a value down to printable ASCII.
 */
package cz.taltavio.deeplinks.demo

import org.junit.Assert.assertEquals
import org.junit.Test

class AppUserAgentTest {
    @Test
    fun formatsABrowserLikeUserAgentWithTheAppToken() {
        // The model alone goes into the Linux part, while the app token carries version, Android
        // release, maker plus model, and build.
        assertEquals(
            "Mozilla/5.0 (Linux; Android 15; Pixel 8 Pro) AppleWebKit/537.36 (KHTML, like Gecko) Mobile " +
                "Safari/537.36 DeeplinkDemo/1.0.0 (Android 15; Google Pixel 8 Pro; build 1)",
            AppUserAgent.format("1.0.0", "1", "15", "Google", "Pixel 8 Pro"),
        )
    }

    @Test
    fun cleanKeepsPrintableAsciiOnly() {
        // Per case: brackets and semicolons are dropped, the accent is stripped, whitespace runs
        // collapse and are trimmed, and text with no ASCII becomes empty.
        assertEquals("Pixel 8 Pro", AppUserAgent.clean("Pixel (8); Pro"))
        assertEquals("Cafe", AppUserAgent.clean("Café"))
        assertEquals("a b", AppUserAgent.clean(" a\t\n  b "))
        assertEquals("", AppUserAgent.clean("日本"))
    }
}
