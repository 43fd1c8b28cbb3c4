/*
 * Shows one demo screen at a time, chosen by the view model's current screen. The view model's
 * screen, message and link-state flows are collected as Compose state, and each Screen variant
 * maps to one screen composable. User actions go back to the view model through method references.
 * System back is taken over on every screen except Home and calls goHome.
 */
package cz.taltavio.deeplinks.demo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cz.taltavio.deeplinks.demo.DemoViewModel
import cz.taltavio.deeplinks.demo.Pages
import cz.taltavio.deeplinks.demo.Screen

/** Routes between the four demo screens based on [DemoViewModel.screen]. */
@Composable
fun DemoApp(viewModel: DemoViewModel, onOpenLinkSettings: () -> Unit) {
    // Each collectAsState makes DemoApp recompose when its flow emits, so changing screen in the
    // view model is what moves the user to another screen.
    val screen by viewModel.screen.collectAsState()
    val message by viewModel.message.collectAsState()
    val linkState by viewModel.linkState.collectAsState()

    // System back returns to the main page from any other screen.
    BackHandler(enabled = screen !is Screen.Home) { viewModel.goHome() }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Binding the value to current lets the smart casts reach n, trackingUrl and offer,
        // because a delegated property cannot be smart-cast.
        when (val current = screen) {
            Screen.Home -> HomeScreen(
                deviceInfo = viewModel.deviceInfo,
                linkState = linkState,
                message = message,
                onMessageShown = viewModel::messageShown,
                onOpenPage = viewModel::openPage,
                onOpenLinkSettings = onOpenLinkSettings,
            )
            is Screen.Resolving -> ResolvingScreen(trackingUrl = current.trackingUrl)
            is Screen.Page -> {
                val page = Pages.byNumber(current.n)
                // When Pages.byNumber returns null, an ErrorScreen without a browser option is
                // shown instead of a page.
                if (page == null) {
                    ErrorScreen(
                        message = "Page ${current.n} does not exist in the app.",
                        onHome = viewModel::goHome,
                    )
                } else {
                    PageScreen(page = page, origin = current.origin, onHome = viewModel::goHome)
                }
            }
            is Screen.Error -> ErrorScreen(
                message = current.message,
                onHome = viewModel::goHome,
                onOpenInBrowser = current.offer?.let { offer -> { viewModel.acceptOffer(offer) } },
            )
        }
    }
}
