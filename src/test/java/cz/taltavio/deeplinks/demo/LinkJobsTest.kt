/*
 * Follows real HTTP exchanges between the app and ClickHostStub, which answers as the click host
 * and records each path it is asked for, then checks what each kind of answer puts on screen or
 * starts. Links use the click host's name with the stub's port, and port 1 gives a server that
 * cannot be reached. The result arrives after the intent is delivered, so tests wait for a text to
 * appear rather than assert at once. After each test, Compose is settled before the stub is
 * closed.
 */
package cz.taltavio.deeplinks.demo

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import cz.taltavio.deeplinks.demo.stubs.ClickHostStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 3 to 8 and 10: tracking links followed through the click host's stand-in. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A new stub for each test, since JUnit creates a fresh instance per test; link takes its port
     * by default.
     */
    private val clickHost = ClickHostStub()

    private fun link(path: String, port: Int = clickHost.port) = "https://deeplinks-click.hosting.example:$port$path"

    /**
     * Polls for up to 10 s for any node whose text contains the given text.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @After
    fun stopClickHost() {
        Device.settle(compose)
        clickHost.close()
    }

    @Test
    fun trackingLinkShowsPageWithItsOrigin() {
        // Launched straight from the link, as a cold start from a tapped link.
        Device.launch(Device.link(link("/c/page-2")))
        waitForText("PAGE 2")
        compose.onNodeWithText(link("/c/page-2")).assertExists()
        compose.onNodeWithText("https://deeplinks-shop.hosting.example/page/2?sc_src=email", substring = true).assertExists()
        // Three matches the three requests the stub records below.
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("sc_src").assertExists()
        compose.onNodeWithText("spring sale 30%").assertExists()
        // The stub saw the link and two further hops, in order; the final redirect to the shop
        // host was not requested from it.
        assertEquals(listOf("/c/page-2", "/c/page-2/hop-2", "/c/page-2/hop-3"), clickHost.requests)

        // "Show" reveals the User-Agent the app sent, which must equal AppUserAgent.current().
        compose.onNodeWithText("Show").performScrollTo().performClick()
        compose.onNodeWithText(AppUserAgent.current()).assertExists()
    }

    @Test
    fun pageNotInTheAppOpensInTheBrowser() {
        // Page 6 is not in the app, so its destination is handed off. Robolectric records the
        // start without looking for a receiving app unless checkActivities is switched on, as in a
        // later test.
        Device.launch().newIntent(Device.link(link("/c/page-6")))
        waitForText("Opened in your browser — this page is not in the app.")
        assertEquals("https://deeplinks-shop.hosting.example/page/6", Device.startedActivities().single().dataString)
    }

    @Test
    fun refusedLinksShowErrors() {
        // A link on another host is refused before any request, so the stub records nothing.
        val activity = Device.launch(Device.link("https://example.com/x"))
        waitForText("This link is not a Deeplink Demo link")
        assertTrue(clickHost.requests.isEmpty())

        // The second link reaches the running activity through a new intent, and the stub answers
        // 404 for this path.
        activity.newIntent(Device.link(link("/c/gone")))
        waitForText("This link is not valid (the link server answered HTTP 404)")
    }

    @Test
    fun unreachableLinkServerHandsTheLinkToTheBrowser() {
        // Installed so the hand-off finds an app, and the intent can be checked against the
        // browser's package.
        Device.installBrowser()
        val unreachable = link("/c/page-1", port = 1)
        // Delivered to the running app: under Robolectric, a result that comes at once could land
        // between the launch's lifecycle steps, which a phone runs together.
        Device.launch().newIntent(Device.link(unreachable))
        waitForText("so the link was opened in your browser instead")
        val started = Device.startedActivities().single()
        assertEquals(unreachable, started.dataString)
        // The app aims the intent at the browser package itself, not at any handler of the link.
        assertEquals(Device.BROWSER, started.`package`)
    }

    @Test
    fun withoutAnAppToOpenTheLinkTheErrorSaysSo() {
        // Makes startActivity fail when no activity matches, so both hand-offs below find no app
        // and the app must show an error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val controller = Device.launch()
        controller.newIntent(Device.link(link("/c/page-6")))
        waitForText("No app can open this page")

        // With the server unreachable, the fallback to the browser fails too, and the message says
        // so.
        controller.newIntent(Device.link(link("/c/page-1", port = 1)))
        waitForText("no browser was found to open the link")
    }

    @Test
    fun clickThatMayBeCountedIsOnlyOffered() {
        Device.installBrowser()
        // On this path a network error comes after a request went out, so the click may be counted
        // and the app offers the browser instead of opening it.
        Device.launch(Device.link(link("/c/dead-hop")))
        waitForText("It may already have counted this click")
        // Nothing is started until the user taps the offer.
        assertTrue(Device.startedActivities().isEmpty())
        compose.onNodeWithText("Open in browser").performScrollTo().performClick()
        val started = Device.startedActivities().single()
        assertEquals(link("/c/dead-hop"), started.dataString)
        assertEquals(Device.BROWSER, started.`package`)
    }

    @Test
    fun nothingIsLaunchedAfterTheUserLeft() {
        val controller = Device.launch()
        val viewModel = ViewModelProvider(controller.get())[DemoViewModel::class.java]
        // Stopped before the link arrives, so the result comes while the UI is not visible.
        controller.pause().stop()
        controller.newIntent(Device.link(link("/c/other-host")))
        // Polls the view model directly because a stopped activity shows nothing to wait for; idle
        // delivers the results posted to the main thread.
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.screen.value is Screen.Resolving && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Resumed only after the result, so the screen shows the offer made to a user who had
        // left.
        controller.restart().resume()
        waitForText("because you left the app while the link was loading")
        assertTrue(Device.startedActivities().isEmpty())
        compose.onNodeWithText("Open in browser").performScrollTo().performClick()
        // The offer opens the destination this path redirects to, not the tracking link.
        assertEquals("https://www.example.com/offer?sc_src=email", Device.startedActivities().single().dataString)
    }

    @Test
    fun laterLinkArrivesThroughOnNewIntentAndIsNotHandledTwice() {
        val controller = Device.launch(Device.link(link("/c/page-1")))
        waitForText("PAGE 1")
        controller.newIntent(Device.link(link("/c/page-3")))
        waitForText("PAGE 3")
        // The stub's list stays at two requests after recreate, and page 3 is still shown, so the
        // last intent was not handled again.
        controller.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("PAGE 3").assertExists()
        assertEquals(listOf("/c/page-1", "/c/page-3"), clickHost.requests)
    }
}
