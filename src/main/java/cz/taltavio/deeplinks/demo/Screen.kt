package cz.taltavio.deeplinks.demo

/**
 * The single screen the demo is currently showing.
 */
sealed interface Screen {
    data object Home : Screen
    /**
     * Holds the tracking URL as given. This type does not check or change it.
     */
    data class Resolving(val trackingUrl: String) : Screen

    /**
     * A content page by number, with the [origin] of the link that opened it, if any.
     */
    data class Page(val n: Int, val origin: LinkOrigin? = null) : Screen

    /**
     * An error message, with an optional [offer] effect the user can still take.
     */
    data class Error(val message: String, val offer: Effect? = null) : Screen
}
