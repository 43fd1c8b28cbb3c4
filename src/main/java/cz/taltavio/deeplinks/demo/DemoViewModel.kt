package cz.taltavio.deeplinks.demo

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The demo app's state. Resolving a tracking link is a blocking call, so it runs on
 * [ioDispatcher], off the main thread; the navigation UI observes [screen] via StateFlow.
 *
 * The outcome decision logic lives in [LinkOutcome]; this class only drives the side effects:
 * wall-clock timeout enforcement (via [awaitBlocking]), UI visibility, and effect dispatch.
 *
 * Outcome handoffs are one-shot [effects] delivered through a [Channel]. Each openLink cancels
 * the previous in-flight resolve.
 */
class DemoViewModel(
    private val clickHost: String = "deeplinks-click.hosting.example",
    private val shopHost: String = "deeplinks-shop.hosting.example",
    private val userAgent: String = AppUserAgent.current(),
    private val resolver: LinkResolver = LinkResolver(clickHost, userAgent),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val resolveDeadlineMs: Long = RESOLVE_DEADLINE_MS,
) : ViewModel() {
    /**
     * This is the in-flight resolve. openLink, openPage and goHome cancel it so a late result
     * can't replace a newer screen.
     */
    private var job: Job? = null

    /** Written by the main thread (setUiVisible) — a plain field is enough for one writer, one reader. */
    private var uiVisible = false

    private val _screen = MutableStateFlow<Screen>(Screen.Home)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _linkState = MutableStateFlow<AppLinkState?>(null)
    val linkState: StateFlow<AppLinkState?> = _linkState.asStateFlow()

    /** One-shot effects toward the Activity: outcome handoffs and accepted offers. */
    private val _effects = Channel<Effect>(Channel.BUFFERED)
    /**
     * receiveAsFlow gives each effect to a single collector. Effects sent while nobody collects
     * wait in the buffer.
     */
    val effects: Flow<Effect> = _effects.receiveAsFlow()

    /**
     * Blank Build fields are dropped so the string has no stray spaces. Example: "Google" + "Pixel
     * 8 Pro" → "Google Pixel 8 Pro", or just "Pixel 8 Pro" if the manufacturer is blank.
     */
    val deviceInfo: DeviceInfo = DeviceInfo(
        appVersion = BuildConfig.VERSION_NAME,
        appBuild = BuildConfig.VERSION_CODE,
        device = listOf(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty())
            .filter { it.isNotBlank() }.joinToString(" "),
        android = "${Build.VERSION.RELEASE.orEmpty()} (API ${Build.VERSION.SDK_INT})",
        clickHost = clickHost, shopHost = shopHost, userAgent = userAgent,
    )

    fun openLink(trackingUrl: String) {
        // The cancel comes before validation, so even a rejected link stops the previous resolve.
        job?.cancel()
        _message.value = null
        // Links that are not tracking links fail here without any network call.
        if (!DestinationRouter.isTrackingLink(trackingUrl, clickHost)) {
            _screen.value = Screen.Error("This link is not a Deeplink Demo link:\n$trackingUrl")
            return
        }
        _screen.value = Screen.Resolving(trackingUrl)

        job = viewModelScope.launch {
            val result = awaitBlocking(ioDispatcher, resolveDeadlineMs) { resolver.resolve(trackingUrl) }
            // uiVisible is read after the resolve returns, so the outcome uses visibility at
            // decision time, not at the moment the link was opened.
            val action = LinkOutcome.decide(
                trackingUrl = trackingUrl, result = result, shopHost = shopHost,
                userAgent = userAgent, uiVisible = uiVisible, deadlineMs = resolveDeadlineMs,
            )

            when (action) {
                is LinkOutcome.Action.Show -> _screen.value = action.screen
                // `send` suspends until the buffer has room instead of dropping the effect.
                is LinkOutcome.Action.HandOff -> _effects.send(action.effect)
            }
        }
    }

    /** Called when the user accepts an offer card: hands its effect to the Activity. */
    fun acceptOffer(effect: Effect) {
        // trySend never suspends, so this can run from a plain UI callback. With a full buffer the
        // effect is not queued.
        _effects.trySend(effect)
    }

    /** Mirrored from the composition; read when deciding a link's outcome. */
    fun setUiVisible(visible: Boolean) {
        uiVisible = visible
    }

    /**
     * The outcome effect finished. When it opened, go back Home with a confirmation banner;
     * otherwise show an error with the URL.
     */
    fun onEffectDone(effect: Effect, opened: Boolean) {
        // Every branch replaces the Resolving screen with Home or Error, so the UI never stays on
        // Resolving after a handoff.
        when (effect) {
            is Effect.OpenDestination -> if (opened) {
                _screen.value = Screen.Home
                _message.value = "Opened in your browser — this page is not in the app."
            } else {
                _screen.value = Screen.Error("No app can open this page:\n${effect.url}")
            }
            is Effect.OpenTrackingUrlInBrowser -> if (opened) {
                _screen.value = Screen.Home
                _message.value =
                    "The app got no answer from the link server, so the link was opened in your browser instead."
            } else {
                _screen.value =
                    Screen.Error("The app got no answer from the link server and no browser was found to open the link.\n\n${effect.url}")
            }
        }
    }

    fun openPage(n: Int) {
        job?.cancel()
        _message.value = null
        _screen.value = Screen.Page(n)
    }

    fun goHome() {
        // The banner is left as is here, unlike openLink and openPage, so a pending confirmation
        // still shows on Home.
        job?.cancel()
        _screen.value = Screen.Home
    }

    /** Clears the one-shot confirmation banner once it has been shown. */
    fun messageShown() {
        _message.value = null
    }

    /** Android verified-app-link state for the link host. */
    fun setLinkState(state: AppLinkState) {
        _linkState.value = state
    }

    /**
     * The same deadline goes to awaitBlocking and to LinkOutcome.decide, so the timeout that is
     * enforced and the one that is reported agree.
     */
    companion object {
        /** Default resolve deadline in milliseconds. */
        const val RESOLVE_DEADLINE_MS: Long = 15_000
    }
}

/**
 * Runs [block] on [dispatcher] and waits for it at most [timeoutMs]. Unlike `withContext`, which
 * waits as long as the blocking call runs, this bounds the *wait*: after the timeout it returns null
 * and moves on. The pending call is cancelled afterwards in every case.
 */
internal suspend inline fun <T> awaitBlocking(
    dispatcher: CoroutineDispatcher,
    timeoutMs: Long,
    crossinline block: () -> T,
): T? {
    // A separate scope rather than a child of the caller, so the timeout can return null without
    // waiting for the blocking call to finish.
    val call = CoroutineScope(dispatcher).async { block() }
    try {
        return withTimeoutOrNull(timeoutMs) { call.await() }
    } finally {
        // Cancels the call if it is still running after a timeout or failure; once it has
        // completed this is a no-op.
        call.cancel()
    }
}
