/*
 * Holds a problem code and customer comment text, both required by the only constructor.
 */
package com.galrilix.mobileapp.models.req

class ServiceTicketReq
{
    var problem_code = ""
    var customercomments = ""

    constructor(problem_code: String, customercomments : String)
    {
        this.problem_code = problem_code
        this.customercomments = customercomments
    }
}
