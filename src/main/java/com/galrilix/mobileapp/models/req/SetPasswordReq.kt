/*
 * Gathers a temporary password, two new password entries, an id and a vcode.
 */
package com.galrilix.mobileapp.models.req

class SetPasswordReq
{
    var temporaryPassword = ""
    // The constructor stores both entries as given, without comparing them.
    var password1 = ""
    var password2 = ""
    var id = ""
    var vcode = ""

    constructor(temporaryPassword: String, password1: String, password2: String, id: String, vcode: String)
    {
        this.temporaryPassword = temporaryPassword
        this.password1 = password1
        this.password2 = password2
        this.id = id
        this.vcode = vcode
    }
}
