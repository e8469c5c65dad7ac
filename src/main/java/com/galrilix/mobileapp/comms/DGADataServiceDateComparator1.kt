/*
 * Compares elements cast to nullable Date, earliest first and null before any date.
 */
package com.galrilix.mobileapp.comms

import java.util.Comparator
import java.util.Date

class DGADataServiceDateComparator1<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int {
        return compareValues(o1 as Date?, o2 as Date?)
    }
}
