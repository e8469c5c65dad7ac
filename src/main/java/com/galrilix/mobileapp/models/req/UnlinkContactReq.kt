/*
 * Carries one flag that is true unless the constructor receives false.
 */
package com.galrilix.mobileapp.models.req

class UnlinkContactReq
{
    var unlink: Boolean = true

    constructor(unlink: Boolean = true)
    {
        this.unlink = unlink
    }
}
