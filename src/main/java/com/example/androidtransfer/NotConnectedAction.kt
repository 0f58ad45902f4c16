/*
 * Callable whose only effect is setting the not-yet-connected status message.
 */
package com.example.androidtransfer

internal class NotConnectedAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.updateState("Noch nicht verbunden") }
}
