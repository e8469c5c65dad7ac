package com.galrilix.mobileapp.models.res

import com.fenlavo.emoba.models.reponse.BaseRes

/**
 * user_id is an Int, so a non-numeric id fails parsing.
 */
@Suppress("unused")
class SignupRes(var user_id: Int, var email: String, var phone: String): BaseRes()
{
}
