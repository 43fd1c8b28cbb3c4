/*
 * Runs the app as an interactive session: a JUnit test under Robolectric reads commands from
 * standard input until quit or end of input, and main runs that test through JUnitCore from a
 * plain JVM. The session keeps one ActivityController, which is null once the app has closed, plus
 * an inBackground flag that most commands check, so a command acts only where a phone could.
 * Before each command, passTime moves the main looper on by the real time that passed. After each
 * command, show prints the screen and drains the started activities. One ClickHostStub on a fixed
 * port stays open for the whole session.
 */
package cz.taltavio.deeplinks.demo

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import cz.taltavio.deeplinks.demo.stubs.ClickHostStub
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app's start: MainActivity in Robolectric, as a phone runs it, driven by one command a line
 * from standard input (see README.md). After each command it prints the texts on screen, top to
 * bottom, and each activity that the app started, which the browser or the settings app would open.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var controller: ActivityController<MainActivity>? = null
    private var inBackground = false
    /**
     * Wall-clock time up to which the main looper has been advanced. It is set at construction, so
     * the first passTime also covers setup and launch.
     */
    private var clockSynced = System.currentTimeMillis()

    @Test
    fun run() = ClickHostStub(CLICK_HOST_PORT).use {
        // Installed before launch, so links handed to the browser resolve to an app.
        Device.installBrowser()
        controller = Device.launch()
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            // readLine gives null at end of input, which ends the session the same way quit does.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            // The command is the first word. substringAfter with an empty default gives an empty
            // argument for a one-word line, e.g. "back" splits into "back" and "".
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            // Runs before the command, so timers that fell due while the user was typing fire
            // first.
            passTime()
            // leave and return act only when they change the state, so a repeated leave does not
            // pause an already stopped activity; recreate leaves controller null when the app is
            // closed.
            when (command) {
                "open" -> open(Device.link(argument))
                "tap" -> tap(argument)
                "back" -> back()
                "leave" -> if (!inBackground) controller?.let { it.pause().stop(); inBackground = true }
                "return" -> if (inBackground) controller?.let { it.restart().resume(); inBackground = false }
                "recreate" -> controller = controller?.recreate()
                "wait" -> waitForApp()
                "quit" -> break
                else -> println("unknown command: open URL, tap TEXT, back, leave, return, recreate, wait, quit")
            }
            show()
        }
    }

    /** As the system delivers a link: to the running activity, or in a new one. */
    private fun open(intent: Intent) {
        val running = controller
        if (running == null) {
            controller = Device.launch(intent)
            inBackground = false
            return
        }
        // A running activity gets the link through onNewIntent. If it was in the background, it is
        // restarted and resumed, as tapping a link brings the app forward.
        running.newIntent(intent)
        if (inBackground) running.restart().resume()
        inBackground = false
    }

    private fun tap(text: String) {
        val nodes = compose.onAllNodesWithText(text)
        // Nothing is tapped on a closed or background app, or when no node shows the text; the
        // check comes first because taking nodes[0] of an empty collection would fail.
        if (controller == null || inBackground || nodes.fetchSemanticsNodes().isEmpty()) {
            println("nothing on screen shows \"$text\"")
            return
        }
        // Any failure of the scroll is ignored, so the click is still tried.
        runCatching { nodes[0].performScrollTo() }
        // Only the first match is tapped when several nodes show the text.
        nodes[0].performClick()
    }

    /** System back; from Home it closes the app. */
    private fun back() {
        // Back does nothing when the app is closed or in the background.
        val running = controller?.takeUnless { inBackground } ?: return
        running.get().onBackPressedDispatcher.onBackPressed()
        // When back from Home finishes the activity, the rest of its lifecycle runs and the
        // controller is dropped, so later commands see a closed app and open starts a new one.
        if (running.get().isFinishing) {
            running.pause().stop().destroy()
            controller = null
        }
    }

    /** Lets the app's pending work finish while time passes at the real pace. */
    private fun waitForApp() {
        val activity = controller?.get() ?: return
        // ViewModelProvider returns the view model that already belongs to this activity, so this
        // is the screen the app is showing.
        val screen = ViewModelProvider(activity)[DemoViewModel::class.java].screen
        // Waits at most the resolve deadline plus five seconds, then returns even if the screen is
        // still Resolving.
        val until = System.currentTimeMillis() + DemoViewModel.RESOLVE_DEADLINE_MS + 5_000
        // Sleeps and advances the looper in 20 ms steps, so results posted to the main thread are
        // delivered while the loop waits.
        while (screen.value is Screen.Resolving && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            passTime()
        }
    }

    /** Moves the app's clock on by the real time since the last call, running what falls due. */
    private fun passTime() {
        val now = System.currentTimeMillis()
        // idleFor runs everything scheduled up to the new clock time; a gap of zero still runs
        // work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockSynced))
        clockSynced = now
    }

    private fun show() {
        when {
            controller == null -> println("(the app is closed)")
            inBackground -> println("(the app is in the background)")
            else -> {
                // Settles recomposition so that the tree read next matches what the last command
                // produced.
                compose.waitForIdle()
                val texts = mutableListOf<Pair<Offset, String>>()
                // Walks the unmerged semantics tree depth first and keeps every node that has
                // text, with its position; line breaks are followed by two spaces so that
                // continued lines stay indented in the output.
                fun collect(node: SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.let { text ->
                        texts += node.positionInRoot to text.joinToString(" ").replace("\n", "\n  ")
                    }
                    node.children.forEach(::collect)
                }
                collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                // Sorted by y, then x, so the output reads top to bottom and left to right
                // whatever the tree order.
                texts.sortedWith(compareBy({ it.first.y }, { it.first.x })).forEach { println("  ${it.second}") }
            }
        }
        // Runs whatever the app's state, and since each read drains the record, every started
        // activity is printed once.
        Device.startedActivities().forEach {
            println("started: ${it.action} ${it.dataString ?: ""} ${it.`package` ?: ""}".trimEnd())
        }
    }

    companion object {
        /** The port of the click host's stand-in, for the links that a user types. */
        const val CLICK_HOST_PORT = 8443

        @JvmStatic
        fun main(args: Array<String>) {
            // The run test executes under its Robolectric runner in this JVM, so it reads the same
            // standard input that main was given.
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // Robolectric leaves a non-daemon thread behind.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
