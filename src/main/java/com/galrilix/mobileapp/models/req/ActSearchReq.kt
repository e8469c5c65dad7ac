/*
 * Holds one mutable search term string and nothing else.
 */
package com.galrilix.mobileapp.models.req

class ActSearchReq(var term: String)
