/*
 * Response holding a result string and contact models keyed by string.
 */
package com.galrilix.mobileapp.models.res

@Suppress("unused")
class ContactsListRes(var result: String, var contacts: Map<String, ContactModelRes>)
