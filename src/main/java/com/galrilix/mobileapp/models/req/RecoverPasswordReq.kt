/*
 * Wraps one method string, set by the constructor and mutable afterward.
 */
package com.galrilix.mobileapp.models.req

class RecoverPasswordReq
{
    var method = ""

    constructor(method: String)
    {
        this.method = method
    }
}
