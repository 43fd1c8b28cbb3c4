/*
 * Drives MainActivity from a launcher start and checks Home by visible text in Compose's semantics
 * tree. One test checks the page titles, device facts and link state. One opens two pages and
 * returns, once through the page's Home control and once through system back. One taps the
 * settings button and reads the single intent the app started. The compose rule is empty because
 * Device.launch starts the activity; the rule only finds its content.
 */
package cz.taltavio.deeplinks.demo

import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2 and 9: Home, a page opened from it, and the App Links settings. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs after every test, not only after failures, since Compose work left pending carries into
     * the next test.
     */
    @After
    fun settle() = Device.settle(compose)

    @Test
    fun homeShowsPagesDeviceFactsAndLinkState() {
        Device.launch()
        Pages.ALL.forEach { compose.onNodeWithText(it.title).assertExists() }
        compose.onNodeWithText("1.0.0 (build 1)").assertExists()
        compose.onNodeWithText("deeplinks-shop.hosting.example").assertExists()
        compose.onNodeWithText("Mozilla/5.0", substring = true).assertExists()
        // Robolectric publishes no domain-verification service.
        compose.onNodeWithText("deeplinks-click.hosting.example: not verified").assertExists()
    }

    @Test
    fun pageOpensFromHomeAndReturns() {
        val activity = Device.launch().get()
        // performScrollTo comes first because the list scrolls, and a card below the screen edge
        // cannot take the click.
        compose.onNodeWithText("Running Shoes").performScrollTo().performClick()
        compose.onNodeWithText("PAGE 2").assertExists()
        compose.onNodeWithText("Opened from the app's home screen", substring = true).assertExists()
        // "Home" is a control on the page screen. Finding "Pages", Home's section heading,
        // afterwards proves the return.
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("Pages").assertExists()

        compose.onNodeWithText("Garden Tools").performScrollTo().performClick()
        compose.onNodeWithText("PAGE 5").assertExists()
        // System back from a page must also lead to Home rather than close the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Pages").assertExists()
    }

    @Test
    fun settingsButtonOpensOpenByDefaultScreen() {
        Device.launch()
        // The button shows only because the unverified state found here allows a change in
        // settings.
        compose.onNodeWithText("Open link settings").performScrollTo().performClick()
        // single() fails the test if the tap started no activity or more than one.
        val started = Device.startedActivities().single()
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, started.action)
        assertEquals("package:cz.taltavio.deeplinks.demo", started.dataString)
    }
}
