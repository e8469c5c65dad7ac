/*
 * Bundles username, method and use as three immutable strings, none checked.
 */
package com.galrilix.mobileapp.models.req

class AuthCodeReq(val username: String, val method: String, val use: String)
