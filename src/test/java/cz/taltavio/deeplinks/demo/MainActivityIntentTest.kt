/*
 * Checks that MainActivity hands each delivered link to DemoViewModel at most once, judging by the
 * screen state read straight from the view model. A link on another host turns the screen into an
 * Error at once without any request, so a Home screen afterwards means the intent was not routed
 * again.
 */
package cz.taltavio.deeplinks.demo

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Which intents MainActivity routes to the view model: a link that is not ours shows an error at once. */
@RunWith(RobolectricTestRunner::class)
class MainActivityIntentTest {
    private val notOurs = "https://example.com/x"

    private fun screen(controller: ActivityController<MainActivity>) =
        ViewModelProvider(controller.get())[DemoViewModel::class.java].screen.value

    @Test
    fun routesEachDeliveredLinkOnce() {
        val launched = Device.launch(Device.link(notOurs))
        assertTrue(screen(launched) is Screen.Error)
        // The same intent, already handled, launching the activity anew.
        assertEquals(Screen.Home, screen(Device.launch(launched.get().intent)))

        // Restored after the process was killed: the system's copy of the intent, and the saved state.
        val saved = Bundle().also { launched.saveInstanceState(it) }
        // With the saved state given, the same link intent is not routed again and Home shows.
        val restored = Robolectric.buildActivity(MainActivity::class.java, Device.link(notOurs)).setup(saved)
        assertEquals(Screen.Home, screen(restored))

        // An intent relaunched from recents carries this flag, and it is not routed.
        val fromHistory = Device.link(notOurs).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        assertEquals(Screen.Home, screen(Device.launch(fromHistory)))
    }

    @Test
    fun viewIntentWithoutDataIsIgnored() {
        val controller = Device.launch()
        // A VIEW intent with no data URI leaves the screen at Home.
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(Screen.Home, screen(controller))
    }
}
