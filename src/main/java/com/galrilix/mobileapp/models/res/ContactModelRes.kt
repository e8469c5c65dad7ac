/*
 * Groups one contact with its phones, a single link, contact list numbers by key, and link models
 * by key.
 */
package com.galrilix.mobileapp.models.res

class ContactModelRes (
    var contact: ContactInnerModelRes,
    var contact_phones: List<ContactPhoneInnerModelRes>,
    var contact_link: ContactLinkInnerModelRes,
    var contact_list: Map<String, List<Int>>,
    var system_user_id: String,
    var links: Map<String, LinkModelRes>
)
