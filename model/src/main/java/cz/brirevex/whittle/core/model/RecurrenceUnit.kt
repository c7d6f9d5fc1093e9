/*
 * Period units in which a RecurrenceRule's interval is counted.
 */
package cz.brirevex.whittle.core.model

enum class RecurrenceUnit {
    DAY, WEEK, MONTH, YEAR
}
