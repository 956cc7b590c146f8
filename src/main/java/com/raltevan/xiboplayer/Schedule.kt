/*
 * Builds a display's schedule from schedule XML by walking it with a pull parser, keeping the
 * default layout file and one timed entry per layout element outside overlays. Dates are read in
 * the given time zone. At query time, current keeps only the entries whose window contains the
 * instant and that share the highest priority.
 */
package com.raltevan.xiboplayer

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The schedule for a display, parsed from the schedule XML. [current] returns the files of the
 * layouts whose time window covers "now" and that have the highest priority among them;
 * [default] names the default layout.
 */
data class Schedule(val default: String?, val layouts: List<ScheduledLayout>) {

    /** Layout file ids the player should display right now. */
    fun current(now: Long = System.currentTimeMillis()): List<String> {
        // Windows are half-open, so an entry that starts at now is active and one that ends
        // exactly at now is not.
        val active = layouts.filter { it.from <= now && now < it.to }
        if (active.isEmpty()) return emptyList()
        // For example, active priorities 0, 2 and 2 give a top of 2, so only the two priority-2
        // files remain, and distinct then drops a file that is scheduled twice.
        val top = active.maxOf { it.priority }
        return active.filter { it.priority == top }.map { it.file }.distinct()
    }

   companion object {
       val EMPTY = Schedule(default = null, layouts = emptyList())

       fun parse(xml: String, tz: TimeZone): Schedule {
           // Blank input gives a schedule with no default and no entries, so its current returns
           // an empty list.
           if (xml.isBlank()) return EMPTY

           val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
               .apply { timeZone = tz }

           /** Parse a date string with a fallback for null or invalid dates. */
           fun parseTime(s: String?, fallback: Long) = try {
               // A missing or unparseable date falls back: fromdt becomes 0, which sets no lower
               // bound, and todt becomes Long.MAX_VALUE, which sets no upper bound.
               s?.let(fmt::parse)?.time
           } catch (_: Exception) {
               null
           } ?: fallback

           val parser = Xml.newPullParser().apply {
               setInput(StringReader(xml))
           }

           var default: String? = null
           // Tracks whether the parser is inside an overlays element, so that layout tags nested
           // there are skipped.
           var inOverlays = false
           val layouts = mutableListOf<ScheduledLayout>()

           var event = parser.eventType
           while (event != XmlPullParser.END_DOCUMENT) {
               if (event == XmlPullParser.START_TAG) {
                   when (parser.name) {
                       "default" -> default = parser.getAttributeValue(null, "file")
                       "overlays" -> inOverlays = true
                       "layout" -> if (!inOverlays) {
                           val file = parser.getAttributeValue(null, "file")
                           // Layouts without a file attribute are dropped, and a missing or
                           // non-numeric priority becomes 0.
                           if (!file.isNullOrEmpty()) {
                               layouts += ScheduledLayout(
                                   file = file,
                                   from = parseTime(parser.getAttributeValue(null, "fromdt"), 0L),
                                   to = parseTime(
                                       parser.getAttributeValue(null, "todt"),
                                       Long.MAX_VALUE,
                                   ),
                                   priority = parser.getAttributeValue(null, "priority")
                                       ?.toIntOrNull() ?: 0,
                               )
                           }
                       }
                   }
               } else if (event == XmlPullParser.END_TAG && parser.name == "overlays") {
                   inOverlays = false
               }
               event = parser.next()
           }

           return Schedule(default, layouts)
       }
   }
}
