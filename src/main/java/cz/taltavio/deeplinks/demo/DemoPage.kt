package cz.taltavio.deeplinks.demo

/** A demo page. */
data class DemoPage(val n: Int, val title: String, val color: String, val emoji: String, val blurb: String) {
    /** ARGB color Int parsed from the "#RRGGBB" string. */
    val argb: Int get() = (color.removePrefix("#").toLong(16) or 0xFF000000L).toInt()
}
