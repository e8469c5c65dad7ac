/*
 * Mutable holder for a sequence number, two Long dates and zones.
 */
package com.galrilix.mobileapp.models

class TestStatusModel(var seqno: Int, var effective_date: Long, var expire_date:Long, var zones: String) {

}
