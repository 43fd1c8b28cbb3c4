/*
 * Checks LinkOutcome.decide, the pure step that turns a resolver result, or null when none came
 * within the deadline, into a screen to show or an effect to hand to the activity. uiVisible tells
 * a user still looking at the app from one who left: a hand-off happens only while the UI is
 * visible, and otherwise the same effect becomes an offer on an error screen. The helpers fix the
 * link, shop host, User-Agent and a 2500 ms deadline. error unwraps Show of an Error and fails
 * with a cast error on anything else.
 */
package cz.taltavio.deeplinks.demo

import cz.taltavio.deeplinks.demo.LinkOutcome.Action
import cz.taltavio.deeplinks.demo.LinkResolver.Result
import java.io.IOException
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkOutcomeTest {
    private val link = "https://click.example/c/1"

    private fun decide(result: Result?, uiVisible: Boolean = true) =
        LinkOutcome.decide(link, result, shopHost = "shop.example", userAgent = "UA", uiVisible = uiVisible, deadlineMs = 2_500)

    private fun error(action: Action) = (action as Action.Show).screen as Screen.Error

    @Test
    fun noResultWithinTheDeadlineIsOffered() {
        // The 2_500 ms deadline reads as "2 s" in the message, so the seconds are whole.
        val shown = error(decide(null))
        assertTrue(shown.message, shown.message.startsWith("The link server did not answer within 2 s."))
        assertEquals(Effect.OpenTrackingUrlInBrowser(link), shown.offer)
    }

    @Test
    fun destinationIsShownInTheAppOrHandedToTheBrowser() {
        // Page 3 on the shop host opens in the app with its origin: the link, the full
        // destination, 42 ms, 2 hops, only the sc_ parameters (x is dropped), and the User-Agent.
        val page = "https://shop.example/page/3?sc_a=1&x=2"
        assertEquals(
            Action.Show(Screen.Page(3, LinkOrigin(link, page, 42, 2, listOf("sc_a" to "1"), "UA"))),
            decide(Result.Destination(page, elapsedMs = 42, hops = 2)),
        )
        // Page 6 is not routed into the app, so it is handed off while the UI is visible and only
        // offered once the user has left.
        val elsewhere = Result.Destination("https://shop.example/page/6", elapsedMs = 42, hops = 1)
        assertEquals(Action.HandOff(Effect.OpenDestination(elsewhere.url)), decide(elsewhere))
        val userLeft = error(decide(elsewhere, uiVisible = false))
        assertTrue(userLeft.message, userLeft.message.endsWith("because you left the app while the link was loading."))
        assertEquals(Effect.OpenDestination(elsewhere.url), userLeft.offer)
    }

    @Test
    fun notValidIsAnErrorWithoutOffer() {
        assertEquals(
            Action.Show(Screen.Error("This link is not valid (a reason).\n\n$link")),
            decide(Result.NotValid(404, "a reason")),
        )
    }

    @Test
    fun networkErrorOpensTheBrowserOnlyWhenTheClickWasNotRecorded() {
        // A request that may have been counted is never reopened by itself, visible or not; the
        // tracking link is only offered.
        val recorded = Result.NetworkError(IOException("reset"), clickMayBeRecorded = true)
        for (visible in listOf(true, false)) {
            assertEquals(Effect.OpenTrackingUrlInBrowser(link), error(decide(recorded, visible)).offer)
        }
        // When nothing was sent, the browser gets the tracking link at once, but only while the UI
        // is visible.
        val notSent = Result.NetworkError(IOException("refused"), clickMayBeRecorded = false)
        assertEquals(Action.HandOff(Effect.OpenTrackingUrlInBrowser(link)), decide(notSent))
        assertEquals(Effect.OpenTrackingUrlInBrowser(link), error(decide(notSent, uiVisible = false)).offer)
    }

    @Test
    fun failuresAreDescribedByTypeAndMessage() {
        // The message names the cause's simple class and message when there is a cause, and
        // otherwise the exception's own; with no message, only the class name shows.
        fun described(e: IOException) = error(decide(Result.NetworkError(e, clickMayBeRecorded = true))).message
        val wrapped = LinkResolver.NotSentException("could not connect", ConnectException("Connection refused"))
        assertTrue(described(wrapped).contains("(ConnectException: Connection refused)"))
        assertTrue(described(LinkResolver.NotSentException("not an http(s) URL")).contains("(NotSentException: not an http(s) URL)"))
        assertTrue(described(IOException()).contains("(IOException)"))
    }
}
