/*
 * Holds one mutable string named before; nothing here parses it.
 */
package com.galrilix.mobileapp.models.req

class ArmingHistoryReq(var before: String)
