/*
 * Carries one nullable email address. getList maps each contact email one-to-one, in order, so an
 * empty input gives an empty list.
 */
package com.galrilix.mobileapp.models.req

import com.galrilix.mobileapp.models.ContactEmailModel

class EmailModelReq(var email: String?) {
    companion object {
        fun getList(emails: List<ContactEmailModel>): List<EmailModelReq> =
            ArrayList<EmailModelReq>().apply {
                for (model in emails) {
                    this.add(EmailModelReq(model.email))
                }
            }
    }
}
