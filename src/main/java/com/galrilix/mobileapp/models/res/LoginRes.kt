package com.galrilix.mobileapp.models.res

/**
 * Accounts are keyed by string; recent reuses the same brief account type.
 */
@Suppress("unused")
class LoginRes(var accounts: HashMap<String, BriefAccountRes>,
               var recent: List<BriefAccountRes>,
               var user: UserRes,
               var methods: ContactMethods)
{


}
