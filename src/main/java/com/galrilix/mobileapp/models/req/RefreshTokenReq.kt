package com.galrilix.mobileapp.models.req

import android.content.Context
import com.galrilix.mobileapp.comms.DGAAppState

class RefreshTokenReq
{
    var refreshToken = ""

    constructor(refreshToken: String)
    {
        this.refreshToken = refreshToken
    }
    companion object
    {
        // Builds a request from the stored session's refresh token, or null if there is none
        fun get(context: Context): RefreshTokenReq?
        {
            // Null if there is no web session or the session has no refresh token. Either case
            // makes get return null instead of a request.
            val refreshToken = DGAAppState.get(context).getWebSession()?.RefreshToken
            return refreshToken?.let{
                RefreshTokenReq(it)
            }
        }
    }
}
