/*
 * Read-only triple of username, use and code, fixed at construction.
 */
package com.galrilix.mobileapp.models.req

class VerifyAuthCodeReq(val username: String, val use: String, val code: String)
