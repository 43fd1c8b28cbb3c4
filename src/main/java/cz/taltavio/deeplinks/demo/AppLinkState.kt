package cz.taltavio.deeplinks.demo

/**
 * Verified App Links state for this app + a link host. A not-verified result has several distinct
 * causes, kept apart so the UI can explain — and where possible fix in Settings — a not-verified
 * result:
 *
 * - [VERIFIED]: the system verified the app→host pairing; verified links open this app directly.
 * - [SELECTED_BY_USER]: the system did NOT verify, but the host→app user selection is set, so
 *   links with that host still open in the app.
 * - [NOT_VERIFIED]: neither verified nor selected by the user.
 * - [LINKS_DISABLED]: not verified and "Open supported links" is off for this app.
 * - [NOT_AVAILABLE]: state unreadable (Android older than 12) — no per-host info.
 */
enum class AppLinkState(val label: String, val opensApp: Boolean, val canFixInSettings: Boolean) {
    /**
     * opensApp is true only for the two states where links land in the app. canFixInSettings is
     * true only for the two not-verified states, since NOT_AVAILABLE has no per-host setting to
     * change.
     */
    VERIFIED("verified", true, false),
    SELECTED_BY_USER("selected by user", true, false),
    NOT_VERIFIED("not verified", false, true),
    LINKS_DISABLED("not verified: \"Open supported links\" is off", false, true),
    NOT_AVAILABLE("n/a (needs Android 12+)", false, false),
}
