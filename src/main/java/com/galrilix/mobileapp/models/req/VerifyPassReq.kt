/*
 * Pairs an id with a password string, both set by the constructor.
 */
package com.galrilix.mobileapp.models.req

class VerifyPassReq
{
    var id = ""
    var password = ""

    constructor(id: String, password: String)
    {
        this.id = id
        this.password = password
    }
}
