/*
 * Wraps a non-null map of brief account records keyed by string.
 */
package com.galrilix.mobileapp.models.res

class ActSearchAccountsRes(var accounts: Map<String, BriefAccountRes>)
