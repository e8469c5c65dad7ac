package com.galrilix.mobileapp.models.res

import com.fenlavo.emoba.models.reponse.BaseRes

/**
 * Methods sit under data.methods; shared response fields come from BaseRes.
 */
@Suppress("unused")
class ForgotPasswordRes(var data: ForgotPasswordMethodsObject) : BaseRes()
{
}
