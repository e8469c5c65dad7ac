package com.galrilix.mobileapp.models.req

import com.galrilix.mobileapp.models.ContactEmailModel

class EmailModelReq(var email: String?) {
    companion object {
        /**
         * One entry per model in input order; null emails are kept, and empty input gives an empty
         * list.
         */
        fun getList(phones: List<ContactEmailModel>): List<EmailModelReq> =
            ArrayList<EmailModelReq>().apply {
                for (model in phones) {
                    this.add(EmailModelReq(model.email))
                }
            }
    }
}
