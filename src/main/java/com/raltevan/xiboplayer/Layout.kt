/*
 * Turns a layout XML string into a Layout, reading it in one pass with a pull parser. Flags record
 * whether the cursor is inside a region, media, options or raw element. Plain variables gather the
 * current region's and media's attributes until their end tags add a Widget or a Region. Children
 * of an options element become text options for the current media, or set the loop flag of the
 * current region. Regions come back ordered by z-index.
 */
package com.raltevan.xiboplayer

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

data class Layout(
    val id: String,
    val width: Float,
    val height: Float,
    val bgColor: String,
    val background: String,
    val regions: List<Region>
) {
    companion object {
        fun parse(id: String, xml: String): Layout {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))

            // Defaults apply when the layout element lacks an attribute or its value does not
            // parse, and region sizes fall back to whatever width and height hold at that moment.
            var width = 1920f
            var height = 1080f
            var bgColor = "#000000"
            var bgImage = ""

            val regions = mutableListOf<Region>()

            var inRegion = false
            var regionId = ""
            var regionLeft = 0f
            var regionTop = 0f
            var regionWidth = 1920f
            var regionHeight = 1080f
            var regionZIndex = 0
            var regionLoop = false
            var widgets = mutableListOf<Widget>()

            var inMedia = false
            var mediaId = ""
            var mediaType = ""
            var mediaRender = ""
            var mediaDuration = 10
            var useDuration = true
            var mediaOptions = mutableMapOf<String, String>()

            var inOptions = false
            var inRaw = false

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "layout" -> {
                                val attrs = parseAttrs(parser)
                                width = attrs["width"]?.toFloatOrNull() ?: width
                                height = attrs["height"]?.toFloatOrNull() ?: height
                                // An empty bgcolor keeps the default rather than blanking the
                                // colour.
                                bgColor = attrs["bgcolor"]?.takeIf { it.isNotEmpty() } ?: bgColor
                                bgImage = attrs["background"] ?: ""
                            }
                            "region" -> {
                                inRegion = true
                                val attrs = parseAttrs(parser)
                                regionId = attrs["id"] ?: ""
                                regionLeft = attrs["left"]?.toFloatOrNull() ?: 0f
                                regionTop = attrs["top"]?.toFloatOrNull() ?: 0f
                                // A region without its own size fills the layout, so a layout
                                // element appearing after its regions would not affect them.
                                regionWidth = attrs["width"]?.toFloatOrNull() ?: width
                                regionHeight = attrs["height"]?.toFloatOrNull() ?: height
                                regionZIndex = attrs["zindex"]?.toIntOrNull() ?: 0
                                regionLoop = false
                                // A new list is needed because the previous one was passed into
                                // the earlier Region and is still referenced there.
                                widgets = mutableListOf()
                            }
                            "media" -> {
                                inMedia = true
                                val attrs = parseAttrs(parser)
                                mediaId = attrs["id"] ?: ""
                                mediaType = attrs["type"] ?: ""
                                mediaRender = attrs["render"] ?: ""
                                // Parsed as a float and truncated, so "7.9" gives 7. Missing or
                                // non-numeric values give 10.
                                mediaDuration = attrs["duration"]?.toFloatOrNull()?.toInt() ?: 10
                                // Only the exact value "0" turns this off, and a missing attribute
                                // leaves it true.
                                useDuration = attrs["useDuration"] != "0"
                                mediaOptions = mutableMapOf()
                            }
                            "options" -> inOptions = true
                            "raw" -> inRaw = true
                            else -> {
                                // Any other element inside options, outside raw, is taken as an
                                // option named by its tag. nextText reads its text and stops on
                                // its end tag. Failures, such as nested child elements, give an
                                // empty value.
                                if (inOptions && !inRaw) {
                                    val key = parser.name
                                    val text = try { parser.nextText() } catch (_: Exception) { "" }
                                    // Inside a media element every option is stored. At region
                                    // level only loop is used, and it is on only for the text "1".
                                    if (inMedia) {
                                        mediaOptions[key] = text
                                    } else if (inRegion && key == "loop") {
                                        regionLoop = text == "1"
                                    }
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "media" -> {
                                // The guard skips end tags that have no matching start.
                                if (inMedia) {
                                    widgets.add(
                                        Widget(mediaId, mediaType, mediaRender, mediaDuration, useDuration, mediaOptions.toMap())
                                    )
                                    inMedia = false
                                }
                            }
                            "region" -> {
                                if (inRegion) {
                                    regions.add(
                                        Region(regionId, regionLeft, regionTop, regionWidth, regionHeight,
                                            regionZIndex, regionLoop, widgets)
                                    )
                                    inRegion = false
                                }
                            }
                            "options" -> inOptions = false
                            "raw" -> inRaw = false
                        }
                    }
                }
                event = parser.next()
            }

            // sortedBy is stable, so regions with equal zindex keep their document order.
            return Layout(id, width, height, bgColor, bgImage, regions.sortedBy { it.zIndex })
        }

        /**
         * Maps each attribute name to its value. If a name repeats, the last value wins.
         */
        private fun parseAttrs(parser: XmlPullParser): Map<String, String> {
            return (0 until parser.attributeCount).associate {
                parser.getAttributeName(it) to parser.getAttributeValue(it)
            }
        }
    }
}
