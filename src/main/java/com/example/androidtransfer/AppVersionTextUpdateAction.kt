/*
 * File-private callable whose only effect is re-rendering the activity's version text.
 */
package com.example.androidtransfer

private class AppVersionTextUpdateAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.updateAppVersionText() }
}
