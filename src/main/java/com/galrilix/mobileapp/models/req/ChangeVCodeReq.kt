/*
 * Immutable username, code and three vcode strings. Gson writes the camelCase vcode fields under
 * snake_case keys such as old_vcode.
 */
package com.galrilix.mobileapp.models.req

import com.google.gson.annotations.SerializedName

class ChangeVCodeReq(
    val username: String,
    val code: String,
    @SerializedName("old_vcode")
    val oldVCode: String,
    @SerializedName("new_vcode")
    val newVCode: String,
    @SerializedName("confirm_vcode")
    val confirmVCode: String
)
