/*
 * Pairs an id with a method string, both set at construction.
 */
package com.galrilix.mobileapp.models.req

class SendTempPassReq
{
    var id = ""
    var method = ""

    constructor(id: String, method: String)
    {
        this.id = id
        this.method = method
    }
}
