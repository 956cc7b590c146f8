/*
 * Mirrors each info or error call to logcat under the XiboPlayer tag and queues a timestamped
 * entry, which drainXml later turns into a <logs> document and removes. A lock on pending guards
 * both the buffer and the shared date formatter.
 */
package com.raltevan.xiboplayer

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/** Log local (logcat) + buffer hacia el XMDS SubmitLog. */
object PlayerLog {
    private data class Entry(val date: String, val category: String, val method: String, val message: String)
    private val pending = ArrayList<Entry>()
    /**
     * SimpleDateFormat is not thread-safe; here it is only used while holding the pending lock.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun info(method: String, msg: String) = add("audit", method, msg)
    fun error(method: String, msg: String) = add("error", method, msg)

    private fun add(cat: String, method: String, msg: String) {
        if (cat == "error") Log.e("XiboPlayer", "$method: $msg") else Log.i("XiboPlayer", "$method: $msg")
        synchronized(pending) {
            pending.add(Entry(fmt.format(Date()), cat, method, msg))
            // Keeps the newest 200 entries: adding the 201st evicts the oldest.
            while (pending.size > 200) pending.removeAt(0)
        }
    }

    /** Vacía el buffer como XML <logs> para SubmitLog; null si no hay nada que enviar. */
    fun drainXml(): String? {
        // Building and clearing under one lock means an entry logged meanwhile waits for the next
        // drain instead of being lost or sent twice; thread, scheduleID and layoutID are fixed
        // values.
        synchronized(pending) {
            if (pending.isEmpty()) return null
            val sb = StringBuilder("<logs>")
            for (e in pending) {
                sb.append("<log date=\"${e.date}\" category=\"${e.category}\">")
                sb.append("<thread>main</thread><method>${Xmds.esc(e.method)}</method>")
                sb.append("<message>${Xmds.esc(e.message)}</message>")
                sb.append("<scheduleID>0</scheduleID><layoutID>0</layoutID><mediaID></mediaID></log>")
            }
            sb.append("</logs>")
            pending.clear()
            return sb.toString()
        }
    }
}
