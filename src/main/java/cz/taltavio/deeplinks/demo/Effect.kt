package cz.taltavio.deeplinks.demo

/** A one-shot hand-off that the Activity carries out for [DemoViewModel]: both leave the app. */
sealed interface Effect {
    /** Open a destination page that is not in the app. */
    data class OpenDestination(val url: String) : Effect

    /** Open the tracking link itself in the user's default browser. */
    data class OpenTrackingUrlInBrowser(val url: String) : Effect
}
