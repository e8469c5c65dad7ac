/*
 * Holds an id and a vcode, both required by the constructor.
 */
package com.galrilix.mobileapp.models.req

class SignupReq
{
    var id = ""
    var vcode = ""

    constructor(id: String, vcode: String)
    {
        this.id = id
        this.vcode = vcode
    }
}
