/*
 * Checks LinkResolver against a fake Http that answers from a table keyed by URL and records every
 * URL requested, so no network is used. resolve builds a resolver for the click host with a clock
 * that moves 10 ms on each read, which makes elapsed time predictable. The tests cover redirects
 * followed over several hops, answers that are no usable redirect, the five-request limit, and
 * whether a failure may have recorded the click.
 */
package cz.taltavio.deeplinks.demo

import cz.taltavio.deeplinks.demo.LinkResolver.NotSentException
import cz.taltavio.deeplinks.demo.LinkResolver.Response
import cz.taltavio.deeplinks.demo.LinkResolver.Result
import java.io.IOException
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkResolverTest {
    private val link = "https://click.example/c/1"
    private val requested = mutableListOf<String>()

    /** Resolves [link] against a link server that answers each URL from [answers]: a Response or an exception. */
    private fun resolve(vararg answers: Pair<String, Any>): Result {
        val table = answers.toMap()
        // Returns its value before adding 10, so a read at the start and one at the end give 100
        // and 110, and elapsedMs is 10 however many hops there were.
        var clock = 100L
        val http = LinkResolver.Http { url, _ ->
            requested += url
            // getValue throws for a URL missing from the table, so an unexpected request fails the
            // test; an answer that is not a Response must be an exception, and is thrown.
            when (val answer = table.getValue(url)) {
                is Response -> answer
                else -> throw answer as Exception
            }
        }
        return LinkResolver("click.example", "UA", http, clockMs = { clock.also { clock += 10 } }).resolve(link)
    }

    private fun redirect(location: String?) = Response(302, location)

    @Test
    fun followsRedirectsThatStayOnTheClickHost() {
        // The relative /c/2 resolves against the first URL. The next Location keeps its upper-case
        // host and port and is still matched to the click host, and the third leaves for the shop
        // host, which makes it the destination after three requests.
        val result = resolve(
            link to redirect("/c/2"),
            "https://click.example/c/2" to Response(301, "HTTPS://CLICK.EXAMPLE:8443/c/3"),
            "https://CLICK.EXAMPLE:8443/c/3" to redirect("https://shop.example/page/1?sc_a=1"),
        )
        assertEquals(Result.Destination("https://shop.example/page/1?sc_a=1", elapsedMs = 10, hops = 3), result)
    }

    @Test
    fun answersThatAreNoUsableRedirectAreNotValid() {
        assertEquals(Result.NotValid(304, "the link server answered HTTP 304"), resolve(link to Response(304, "/c/2")))
        assertEquals(Result.NotValid(200, "the link server answered HTTP 200"), resolve(link to Response(200, null)))
        assertEquals(Result.NotValid(302, "redirect without a Location header"), resolve(link to redirect("  ")))
        assertEquals(Result.NotValid(302, "redirect to an unreadable Location"), resolve(link to redirect("nope://x")))
        assertEquals(Result.NotValid(302, "redirect to a non-web URL"), resolve(link to redirect("mailto:a@shop.example")))
    }

    @Test
    fun stopsAfterFiveRequests() {
        // A link that redirects to itself: after the fifth response, the resolver stops instead of
        // sending a sixth request.
        assertEquals(Result.NotValid(302, "too many redirects (more than 5)"), resolve(link to redirect(link)))
        assertEquals(5, requested.size)
    }

    @Test
    fun clickIsNotRecordedOnlyWhenTheFirstRequestWasNotSent() {
        val notSent = NotSentException("could not connect", ConnectException("Connection refused"))
        // Only a NotSentException on the very first request means the click cannot have been
        // recorded; on a later hop, the first request has already gone out.
        assertEquals(false, (resolve(link to notSent) as Result.NetworkError).clickMayBeRecorded)
        val secondHop = resolve(link to redirect("/c/2"), "https://click.example/c/2" to notSent)
        assertEquals(true, (secondHop as Result.NetworkError).clickMayBeRecorded)
        assertEquals(true, (resolve(link to IOException("reset")) as Result.NetworkError).clickMayBeRecorded)
        // An exception that is not an IOException still becomes a NetworkError, with the original
        // as its cause, and counts as possibly recorded.
        val unexpected = resolve(link to IllegalStateException("bug")) as Result.NetworkError
        assertTrue(unexpected.clickMayBeRecorded)
        assertTrue(unexpected.exception.cause is IllegalStateException)
    }
}
