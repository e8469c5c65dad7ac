/*
 * Holds a minutes count, a comment, type names and optional string lists keyed by string.
 */
package com.galrilix.mobileapp.models.req

class PlaceTestReq
{
    var minutes: Int = 0
    var comment = ""
    var types: List<String>
    // Null whenever the constructor's last argument is omitted.
    var systems : Map<String, List<String>>? = null

    constructor(minutes: Int, comment: String, types: List<String>, systems: Map<String, List<String>>? = null)
    {
        this.minutes = minutes
        this.comment = comment
        this.types = types
        this.systems = systems;
    }
}
