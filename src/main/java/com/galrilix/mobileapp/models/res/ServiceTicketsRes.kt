package com.galrilix.mobileapp.models.res

import com.google.gson.annotations.SerializedName

/**
 * The Ticket_Number key holds an object carrying the service_tickets list.
 */
@Suppress("unused")
class ServiceTicketsRes(@SerializedName("Ticket_Number") var ticketNo: ServiceTicketsListRes) {
}
