package cz.taltavio.deeplinks.demo

/** The route a resolved link asks the host to open. */
sealed interface Route {
    /** A host-owned Compose page — carries the content number to render. */
    data class InApp(val n: Int) : Route

    /** A page opened in a browser. */
    data object Browser : Route
}
