package cz.taltavio.deeplinks.demo

/**
 * Turns the [LinkResolver.Result] of a tracking link into what the app does
 * next: show one of its own pages, show an error, or hand the link to the
 * browser.
 *
 * Every input arrives as a plain value and every effect leaves as an
 * [Effect], so the decision can be checked without an Activity.
 */
object LinkOutcome {

    /**
     * Shared by the two outcomes where the server may already have counted the click: the deadline
     * passing, and a NetworkError with clickMayBeRecorded true.
     */
    private const val MAY_BE_COUNTED =
        "It may already have counted this click, so the link was not opened again automatically."

    /**
     * @param trackingUrl the tracking link as it arrived, unchanged.
     * @param result the resolution, or null when it did not finish within
     *   [deadlineMs].
     *
     * The [LinkResolver.Result.NetworkError] cases must not be treated alike:
     *
     * - `clickMayBeRecorded == false`: nothing reached the link server, so
     *   opening the tracking link in the browser is the only request this
     *   click makes, and it may happen automatically.
     * - `clickMayBeRecorded == true`: the server may already have counted the
     *   click, so the link is only offered, never opened automatically.
     *
     * @param shopHost the shop's host, for [DestinationRouter].
     * @param userAgent the user agent the resolution was made with.
     * @param uiVisible whether the user is still in the app.
     */
    fun decide(
        trackingUrl: String,
        result: LinkResolver.Result?,
        shopHost: String,
        userAgent: String,
        uiVisible: Boolean,
        deadlineMs: Long,
    ): Action {
        // A missing result is treated like a click that may be counted, so the link is offered and
        // never opened automatically. Only whole seconds are shown: a deadlineMs of 2500 reads "2
        // s".
        if (result == null) {
            return Action.Show(
                Screen.Error(
                    "The link server did not answer within ${deadlineMs / 1000} s. $MAY_BE_COUNTED" +
                        "\n\n$trackingUrl",
                    offer = Effect.OpenTrackingUrlInBrowser(trackingUrl),
                ),
            )
        }
        // This is a when expression over the sealed Result, so it must be exhaustive, and a new
        // Result case does not compile until it is decided here.
        return when (result) {
            // The destination is a page in the app: show it, together with
            // where it came from.
            is LinkResolver.Result.Destination -> when (val route = DestinationRouter.route(result.url, shopHost)) {
                is Route.InApp -> Action.Show(
                    Screen.Page(
                        route.n,
                        LinkOrigin(
                            trackingUrl,
                            result.url,
                            result.elapsedMs,
                            result.hops,
                            DestinationRouter.scParams(result.url),
                            userAgent,
                        ),
                    ),
                )
                // A page that is not in the app: hand its URL to the browser.
                Route.Browser -> handOff(
                    Effect.OpenDestination(result.url),
                    uiVisible,
                    "This page is not in the app, it opens in your browser.\n\n${result.url}",
                )
            }
            // The server answered, but not with a usable redirect.
            is LinkResolver.Result.NotValid -> Action.Show(
                Screen.Error("This link is not valid (${result.reason}).\n\n$trackingUrl"),
            )
            // The server did not answer. Whether the click may have been
            // counted decides whether the link may be opened automatically.
            is LinkResolver.Result.NetworkError -> if (result.clickMayBeRecorded) {
                // The link is offered whether or not the user is still in the app, so uiVisible is
                // not consulted here.
                Action.Show(
                    Screen.Error(
                        "The link server did not answer (${result.exception.describe()}). $MAY_BE_COUNTED" +
                            "\n\n$trackingUrl",
                        offer = Effect.OpenTrackingUrlInBrowser(trackingUrl),
                    ),
                )
            } else {
                // Only this failure may open the tracking URL by itself, because the browser's
                // request is then the first request this click makes.
                handOff(
                    Effect.OpenTrackingUrlInBrowser(trackingUrl),
                    uiVisible,
                    "The link server could not be reached from the app (${result.exception.describe()})." +
                        "\n\n$trackingUrl",
                )
            }
        }
    }

    /**
     * Performs [effect] while the user is still in the app; otherwise shows
     * [offerMessage] on an error screen that offers the same [effect].
     */
    private fun handOff(
        effect: Effect,
        uiVisible: Boolean,
        offerMessage: String,
    ): Action = if (uiVisible) {
        Action.HandOff(effect)
    } else {
        // The user has left, so nothing is launched here. The error screen carries the same effect
        // for the user to start.
        Action.Show(
            Screen.Error(
                "$offerMessage\n\n" +
                    "It was not opened automatically because you left the app while the link was loading.",
                effect,
            ),
        )
    }

    /** What one resolved tracking link leads to, decided. */
    sealed interface Action {
        /** Perform [effect], leaving the app. */
        data class HandOff(val effect: Effect) : Action

        /** Put this on screen. */
        data class Show(val screen: Screen) : Action
    }

    /**
     * `"IOException: Connection reset"`: type plus message, nothing else. A
     * [LinkResolver.NotSentException] is described by its cause, if it has one.
     */
    private fun Throwable.describe(): String {
        // A NotSentException wraps the underlying failure, so the cause's type and message are
        // shown rather than the wrapper's. Without a cause, the wrapper itself is shown.
        val shown = if (this is LinkResolver.NotSentException) cause ?: this else this
        // A null or blank message is left out, which gives just the type with no trailing colon.
        return listOfNotNull(shown.javaClass.simpleName, shown.message?.takeIf { it.isNotBlank() })
            .joinToString(": ")
    }
}
