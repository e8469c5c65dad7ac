/*
 * Wraps a nullable map of brief account records keyed by string.
 */
package com.galrilix.mobileapp.models.res

class AccountListRes {
    var accounts: Map<String, BriefAccountRes>? = null
}
