/*
 * Holds one mutable dispatch string, stored exactly as the caller supplies it.
 */
package com.galrilix.mobileapp.models.req

class EventHistoryDispatchReq(var dispatch: String)
