package cz.taltavio.deeplinks.demo

import android.os.Build
import java.text.Normalizer

/**
 * Builds the `User-Agent` the app sends to the tracking-link host. Deterministic from the app
 * version and the [android.os.Build] fields (e.g. "Google"/"Pixel 8 Pro").
 *
 * Shape (modelled on a real browser UA, with the app's identity as the `DeeplinkDemo/<ver>` token):
 *
 *     Mozilla/5.0 (Linux; Android 15; Pixel 8 Pro) AppleWebKit/537.36 (KHTML, like Gecko) Mobile
 *     Safari/537.36 DeeplinkDemo/1.0.0 (Android 15; Google Pixel 8 Pro; build 1)
 */
internal object AppUserAgent {
    /** Token placed in the `DeeplinkDemo/<ver>` slot. */
    const val APP_TOKEN = "DeeplinkDemo"

    /** The UA for this build + device. Safe to call on the main thread (reads static [Build] fields). */
    fun current(): String {
        // orEmpty covers a null Build field; clean() in format then strips whatever text remains.
        return format(
            appVersion = BuildConfig.VERSION_NAME,
            build = BuildConfig.VERSION_CODE.toString(),
            androidRelease = Build.VERSION.RELEASE.orEmpty(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
        )
    }

    fun format(
        appVersion: String,
        build: String,
        androidRelease: String,
        manufacturer: String,
        model: String,
    ): String {
        // Each field is cleaned separately, so a stray ';' or ')' in a device name can't close the
        // parenthesised UA section early.
        val os = clean(androidRelease)
        val device = clean(model)
        val make = clean(manufacturer)
        return "Mozilla/5.0 (Linux; Android $os; $device) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Mobile Safari/537.36 $APP_TOKEN/${clean(appVersion)} " +
            "(Android $os; $make $device; build ${clean(build)})"
    }

    /**
     * Strip a value to a conservative charset so it can't corrupt the UA header (no `;`,
     * parentheses, control or non-ASCII chars; runs of spaces collapse to one).
     */
    private val COMBINING_MARKS = Regex("\\p{M}+")
    /**
     * Space (0x20) is outside 0x21–0x7E, so tabs, newlines and spaces all become a single space.
     * Example: "Pixel (8); Pro" → "Pixel  8   Pro" → "Pixel 8 Pro" after the collapse below.
     */
    private val UNSAFE_CHARS = Regex("[;()]|[^\\x21-\\x7E]") // delimiters + anything outside printable ASCII
    private val WHITESPACE_RUN = Regex(" {2,}")

    /**
     * Example: "Café" → "Cafe". An empty or all-unsafe input yields "".
     */
    fun clean(value: String): String =
        // Normalize to NFKD first so accented chars decompose, then drop the now-separate [M] marks
        // folding "é" → "e". Chars without an ASCII base (CJK, …) leave a gap.
        Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace(COMBINING_MARKS, "")
            .replace(UNSAFE_CHARS, " ")
            .replace(WHITESPACE_RUN, " ")
            .trim()
}
