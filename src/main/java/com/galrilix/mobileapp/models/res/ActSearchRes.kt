/*
 * Pairs account search results with contacts, each keyed by string.
 */
package com.galrilix.mobileapp.models.res

import com.galrilix.mobileapp.models.ContactModelJSON

class ActSearchRes(var sites: ActSearchAccountsRes, var contacts: Map<String, ContactModelJSON>)
