package com.galrilix.mobileapp.models.res

import com.google.gson.annotations.SerializedName

/**
 * The ticket number stays a string, so leading zeros or letters survive.
 */
@Suppress("unused")
class ServiceTicketRes(@SerializedName("Ticket_Number") var ticketNumber: String)
{
}
