/*
 * Tracks download rows by id and notifies registered callbacks after each change. A row moves from
 * queue (waiting) to claim (downloading), then through progress to complete or fail, which set an
 * expiry time. snapshot drops expired rows and returns the rest in insertion order. One lock
 * guards all state, and callbacks run outside it.
 */
package com.example.androidtransfer

/**
 * Process-local, in-memory progress registry for downloads.
 */
object DownloadProgressStore {
    data class Entry(
        val id: String,
        val name: String,
        val total: Long,
        val done: Long = 0,
        val percent: Int = 0,
        val status: String = "waiting",
        val error: String = "",
        val expiresAt: Long = Long.MAX_VALUE
    )

    private val lock = Any()
    /**
     * Insertion-ordered, and overwriting an existing id keeps its original position.
     */
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * Ids being downloaded. progress is ignored for any other id, and finish removes the id.
     */
    private val claimed = mutableSetOf<String>()
    private val listeners = mutableSetOf<() -> Unit>()

    fun subscribe(listener: () -> Unit) {
        synchronized(lock) { listeners.add(listener) }
        listener()
    }

    fun unsubscribe(listener: () -> Unit) { synchronized(lock) { listeners.remove(listener) } }

    private fun publish() {
        // Copying under the lock lets listeners run without holding it.
        val callbacks = synchronized(lock) { listeners.toList() }
        callbacks.forEach { it() }
    }

    fun queue(id: String, name: String, total: Long) {
        synchronized(lock) {
            val old = entries[id]
            // A failed row is replaced by a fresh waiting one. Any other existing row is left as
            // it is.
            if (old == null || old.status == "failed") {
                entries[id] = Entry(id, name, total.coerceAtLeast(0), status = "waiting")
            }
        }
        publish()
    }

    fun reconcileWaiting(ids: Set<String>) {
        synchronized(lock) {
            entries.entries.removeAll { (id, entry) -> entry.status == "waiting" && id !in ids }
        }
        publish()
    }

    fun claim(id: String, name: String, total: Long): Boolean = synchronized(lock) {
        // Rejects a duplicate claim and any completed row. Waiting or failed rows can be claimed.
        if (id in claimed) return false
        val old = entries[id]
        if (old?.status == "completed") return false
        claimed += id
        entries[id] = Entry(id, name, total.coerceAtLeast(0), status = "downloading")
        true
    }.also { if (it) publish() }

    fun progress(id: String, done: Long, total: Long, percent: Int) {
        synchronized(lock) {
            val old = entries[id] ?: return
            if (id !in claimed) return
            // Clamping means a reported 100 becomes 99, so only complete shows 100.
            entries[id] = old.copy(
                total = total,
                done = done,
                percent = percent.coerceIn(0, 99)
            )
        }
        publish()
    }

    fun complete(id: String) { finish(id, "completed", "", 6_000) }
    fun fail(id: String, message: String) { finish(id, "failed", message, 20_000) }

    private fun finish(id: String, status: String, message: String, retention: Long) {
        synchronized(lock) {
            val old = entries[id] ?: return
            claimed.remove(id)
            // Completion sets done to total. Failure keeps the last progress and stays listed for
            // 20 s instead of 6 s.
            entries[id] = old.copy(
                status = status,
                done = if (status == "completed") old.total else old.done,
                percent = if (status == "completed") 100 else old.percent,
                error = message,
                expiresAt = System.currentTimeMillis() + retention
            )
        }
        publish()
    }

    fun snapshot(now: Long = System.currentTimeMillis()): List<Entry> = synchronized(lock) {
        // Pruning happens only here. Unfinished rows keep Long.MAX_VALUE and never expire.
        entries.entries.removeAll { (_, value) -> value.expiresAt <= now }
        // Completed rows stay in their original chronological slot.
        entries.values.toList()
    }
}
