/*
 * Reads this app's Android App-Links state for one host and builds the intent that opens the
 * system screen for changing link handling. The user-wide link-handling switch outranks any
 * per-host result.
 */
package cz.taltavio.deeplinks.demo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Queries Android's App-Links state ([DomainVerificationManager]). Read-only.
 */
internal object DomainVerification {

    fun state(context: Context, host: String): AppLinkState {
        // DomainVerificationManager exists only from API 31, so older devices return NOT_AVAILABLE
        // before it is referenced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return AppLinkState.NOT_AVAILABLE
        val manager = context.getSystemService(DomainVerificationManager::class.java)
            ?: return AppLinkState.NOT_VERIFIED
        // A missing service or a failed package lookup both end as NOT_VERIFIED instead of
        // throwing.
        val userState = try {
            manager.getDomainVerificationUserState(context.packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: return AppLinkState.NOT_VERIFIED
        if (!userState.isLinkHandlingAllowed) return AppLinkState.LINKS_DISABLED
        // Lookup is an exact key match, so a host absent from the map, or differing in case, falls
        // through to NOT_VERIFIED.
        return when (userState.hostToStateMap[host]) {
            DomainVerificationUserState.DOMAIN_STATE_VERIFIED -> AppLinkState.VERIFIED
            DomainVerificationUserState.DOMAIN_STATE_SELECTED -> AppLinkState.SELECTED_BY_USER
            else -> AppLinkState.NOT_VERIFIED
        }
    }

    /**
     * Deep link into the screen where this app's link handling is configured ([Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS]),
     * or the app details screen below API 31.
     */
    fun linkSettingsIntent(context: Context): Intent {
        val uri = Uri.parse("package:${context.packageName}")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, uri)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        }
    }
}
