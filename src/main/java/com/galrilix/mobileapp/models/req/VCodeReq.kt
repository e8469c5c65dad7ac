/*
 * Wraps a single keypad code string supplied to the constructor.
 */
package com.galrilix.mobileapp.models.req

class VCodeReq
{
    var keypad_code = ""

    constructor(keypad_code: String)
    {
        this.keypad_code = keypad_code
    }
}
