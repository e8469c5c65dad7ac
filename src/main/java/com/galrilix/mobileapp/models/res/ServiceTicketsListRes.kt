package com.galrilix.mobileapp.models.res

import com.galrilix.mobileapp.models.cells.ServiceTicketModel
import com.google.gson.annotations.SerializedName

/**
 * The list is read from service_tickets and holds ServiceTicketModel cells.
 */
@Suppress("unused")
class ServiceTicketsListRes(@SerializedName("service_tickets") var tickets: List<ServiceTicketModel>) {
}
