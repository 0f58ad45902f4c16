/*
 * Renders the given job list, then reports its size in the status line, which shows 0 when the
 * list is empty.
 */
package com.example.androidtransfer

import org.json.JSONObject

internal class RenderJobsAction(
    private val activity: MainActivity,
    private val list: List<JSONObject>
) : () -> Unit {
    override fun invoke() {
        activity.renderJobs(list)
        activity.updateState("${list.size} Transfer-Auftrag/‑Aufträge gefunden")
    }
}
