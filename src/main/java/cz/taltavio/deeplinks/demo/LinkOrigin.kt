package cz.taltavio.deeplinks.demo

/**
 * What is known about how the current destination was opened.
 *
 * @param trackingUrl the tracking-link that was followed
 * @param destinationUrl the destination it redirected to
 * @param elapsedMs duration of the redirect chain, from the tracking-link to the destination
 * @param hops number of redirect hops along the way
 * @param scParams the `sc_*` parameters of the destination URL, in order
 * @param userAgent the `User-Agent` string used
 */
data class LinkOrigin(
    val trackingUrl: String,
    val destinationUrl: String,
    val elapsedMs: Long,
    val hops: Int,
    val scParams: List<Pair<String, String>>,
    val userAgent: String,
)
