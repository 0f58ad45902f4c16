/*
 * Callable whose only effect is refreshing the activity's app version text.
 */
package com.example.androidtransfer

internal class AppVersionTextRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.updateAppVersionText() }
}
