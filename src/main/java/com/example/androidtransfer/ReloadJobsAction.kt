/*
 * Callable whose only effect is asking the activity to load jobs again.
 */
package com.example.androidtransfer

internal class ReloadJobsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.loadJobs() }
}
