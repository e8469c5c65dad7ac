/*
 * Holds the app's date formats and text helpers, mostly as thin wrappers over EMDateUtils that
 * pass a fixed pattern string. dateFromString tidies incoming text before trying several parse
 * patterns. The nested formatter classes all share one cached instance in DateFormatter's
 * companion, and each get() swaps it for a new object when the cached one is of another type. So
 * calls that alternate between formatter types build a new object each time, and getDisplayTime
 * switches types twice on every call.
 */
package com.galrilix.mobileapp.comms

import com.fenlavo.emoba.utils.EMDateUtils
import java.util.Date

object DGADateUtils {

    /**
     * Read only in DGAFormatter's init, so a change reaches only formatters built after it. The
     * quoted tail writes the seconds as literal text instead of the date's own seconds.
     */
    var dateFormat = "yyyy-MM-dd HH:mm:'00.000Z'"

    fun getDayOfWeekText(date: Date) : String {
        // Five E letters asks for the day name in its longest form, not the three-letter form that
        // LocalDayOfWeekFormatter uses.
        return EMDateUtils.formattedStringFromDate(date, "EEEEE")
    }

    fun getDayOfMonthText(date: Date) : String {
        return EMDateUtils.formattedStringFromDate(date, "dd")
    }

    fun getMonthText(date: Date) : String {
        return EMDateUtils.formattedStringFromDate(date, "MMM")
    }

    fun stringFromDate(date: Date): String {
        // Uses the same pattern as the fourth entry of dateFromString's list, with colons around
        // the milliseconds so the parser's split on '.' leaves the text whole.
        return EMDateUtils.formattedStringFromDate(date, "MMM dd yyyy hh:mm:ss:SSSa")
    }

    fun dateFromString(dateString: String?): Date? {
        // Null and empty text both give null, before any split or parse is attempted.
        if (dateString == null || dateString == "") return null
        // Drop any fractional seconds; the part before the first '.' is parsed
        var string = dateString.split(Regex("\\."), 0).dropLastWhile { it.isEmpty() }[0]

        // Patterns are handed over in this order; the double-space form covers a single-digit day
        // that is padded with a space.
        val dateParsePatterns: List<String> = listOf("yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "MMM dd yyyy hh:mm:ss:SSSa", "MMM  d yyyy hh:mm:ss:SSSa")

        // Stripping a fractional part such as ".123Z" also removes its Z, so one is added back;
        // text that still holds a Z is left as it is.
        if (!string.contains("Z")) string += "Z"
        return EMDateUtils.attemptGracefulDateParse(string, dateParsePatterns, 0)
    }

    fun getDisplayTime(date: Date, withDate: Boolean) : String {
        // Time only, in "h:mma" form, with no space before AM or PM.
        var timeString = SimpleTimeFormatter.get().getString(date)
        if (withDate) {
            // Compares today and the given date as "MM/dd/yy" text, so any two moments on the same
            // calendar day count as today.
            val todayString = SimpleDateFormatter.get().getString(Date())
            val dateString = SimpleDateFormatter.get().getString(date)

            if (todayString == dateString) {
                // Gives text like "3:05PM Today", or the time followed by the "MM/dd/yy" date on
                // other days.
                timeString += " Today"
            } else {
                timeString += " $dateString"
            }
        }
        return timeString
    }

    abstract class DateFormatter {
        /**
         * Each subclass sets this in its init; because it is public and mutable, changing it on
         * the shared instance also affects later get() calls of that type until the instance is
         * replaced.
         */
        var format = ""
        fun getString(date: Date): String {
            return EMDateUtils.formattedStringFromDate(date, this.format)
        }

        fun getDate(string: String): Date {
            return EMDateUtils.dateFromString(string, this.format)
        }

        companion object {
            // Single shared formatter, replaced whenever a different formatter type is requested
            var instance: DateFormatter? = null
        }
    }

    open class DGAFormatter : DateFormatter() {
        init {
            this.format = dateFormat
        }

        companion object {
            fun get() : DateFormatter {
                // The check is on the exact runtime type, so asking for a different formatter
                // always replaces the shared object.
                if (instance !is DGAFormatter) instance = DGAFormatter()
                return instance as DateFormatter
            }
        }
    }

    open class SimpleFormatter : DateFormatter() {
        init {
            this.format = "h:mma MM/dd/yy"
        }

        companion object {
            fun get() : DateFormatter {
                if (instance !is SimpleFormatter) instance = SimpleFormatter()
                return instance as DateFormatter
            }
        }
    }

    open class SimpleTimeFormatter : DateFormatter() {
        init {
            this.format = "h:mma"
        }

        companion object {
            fun get() : DateFormatter {
                if (instance !is SimpleTimeFormatter) instance = SimpleTimeFormatter()
                return instance as DateFormatter
            }
        }
    }

    open class SimpleDateFormatter : DateFormatter() {
        init {
            this.format = "MM/dd/yy"
        }

        companion object {
            fun get() : DateFormatter {
                if (instance !is SimpleDateFormatter) instance = SimpleDateFormatter()
                return instance as DateFormatter
            }
        }
    }

    open class ScheduleDateFormatter : DateFormatter() {
        init {
            // The single d leaves days below ten without a leading zero, so its output does not
            // line up with zero-padded "dd" text.
            this.format = "yyyy-MM-d"
        }

        companion object {
            fun get() : DateFormatter {
                if (instance !is ScheduleDateFormatter) instance = ScheduleDateFormatter()
                return instance as DateFormatter
            }
        }
    }

    open class LocalMonthDayFormatter : DateFormatter() {
        init {
            this.format = "MMM dd"
        }

        companion object {
            fun get() : DateFormatter {
                if (instance !is LocalMonthDayFormatter) instance = LocalMonthDayFormatter()
                return instance as DateFormatter
            }
        }
    }

    open class LocalDayOfWeekFormatter : DateFormatter() {
        init {
            this.format = "EEE"
        }

        companion object {
            fun get() : DateFormatter {
                if (instance !is LocalDayOfWeekFormatter) instance = LocalDayOfWeekFormatter()
                return instance as DateFormatter
            }
        }
    }

    open class TimeGroupingFormatter : DateFormatter() {
        init {
            // Output changes only once an hour, so it can serve as a key that groups every date
            // within the same clock hour.
            this.format = "MMddyyyyHH"
        }

        companion object {
            fun get() : DateFormatter {
                if (instance !is TimeGroupingFormatter) instance = TimeGroupingFormatter()
                return instance as DateFormatter
            }
        }
    }

    open class WebServiceScheduleDateFormatter : DateFormatter() {
        init {
            // The time is quoted text, so each date formats as that day at midnight whatever its
            // real time.
            this.format = "MMM dd yyyy '12:00:00:000AM'"
        }

        companion object {
            fun get() : DateFormatter {
                if (instance !is WebServiceScheduleDateFormatter) instance = WebServiceScheduleDateFormatter()
                return instance as DateFormatter
            }
        }
    }

}
