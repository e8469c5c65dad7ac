/*
 * Compares elements cast to nullable Date, earliest first and null before any date.
 */
package com.galrilix.mobileapp.comms

import java.util.Comparator
import java.util.Date

class DGADataServiceDateComparator3<T> : Comparator<T>  {
    override fun compare(p0: T?, p1: T?): Int {
        return compareValues(p0 as Date?, p1 as Date?)
    }
}
