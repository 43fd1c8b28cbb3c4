package cz.taltavio.deeplinks.demo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build

/**
 * Browser helpers for outcome effects. Android can hand off to the real default browser by
 * targeting it explicitly.
 */
internal object Browser {

    /** Start an ACTION_VIEW the system can resolve to a destination (e.g. a Shop https page). */
    fun openDestination(context: Context, url: String): Boolean =
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * Start ACTION_VIEW targeted at the user's DEFAULT browser (Chrome/Firefox/…). Returns false
     * when no browser is found or it can't be started.
     */
    fun openInDefaultBrowser(context: Context, url: String): Boolean {
        val pkg = defaultBrowserPackage(context) ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(pkg)
        return start(context, intent)
    }

    /**
     * The user's default browser package, or null. Uses the resolved activity unless it is this app
     * or the system chooser (package "android"); otherwise the first matching browser that is
     * neither.
     */
    fun defaultBrowserPackage(context: Context): String? {
        val pm = context.packageManager
        val own = context.packageName
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // With no default chosen, MATCH_DEFAULT_ONLY resolves to the system chooser under package
        // "android", which is not a browser, so it is skipped.
        resolveActivity(pm, probe)?.activityInfo?.packageName?.let { pkg ->
            if (pkg != own && pkg != "android") return pkg
        }
        // The fallback takes the first browser in the PackageManager's order, so with no default
        // set the pick depends on that order.
        return queryIntentActivities(pm, probe)
            .mapNotNull { it.activityInfo?.packageName }
            .firstOrNull { it != own && it != "android" }
    }

    /**
     * SecurityException is also caught, because an unexported or permission-guarded target throws
     * it instead of ActivityNotFoundException.
     */
    private fun start(context: Context, intent: Intent): Boolean =
        try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }

    @Suppress("DEPRECATION")
    private fun resolveActivity(pm: PackageManager, intent: Intent): ResolveInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        } else {
            pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }

    @Suppress("DEPRECATION")
    private fun queryIntentActivities(pm: PackageManager, intent: Intent): List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // MATCH_ALL also lists activities that are not default handlers, which widens the
            // fallback set.
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
        } else {
            pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        }
}
