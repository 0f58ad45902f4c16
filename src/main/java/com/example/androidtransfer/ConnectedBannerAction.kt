/*
 * Callable whose only effect is showing the activity's connected banner.
 */
package com.example.androidtransfer

internal class ConnectedBannerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showConnectedBanner() }
}
