package com.galrilix.mobileapp.models.res

import com.google.gson.annotations.SerializedName

/**
 * The response keys start with "@"; all four values stay strings.
 */
@Suppress("unused")
class ExtendClosingRes(@SerializedName("@err_msg") var message: String,
                       @SerializedName("@error") var error: String,
                       @SerializedName("@computed") var computed: String,
                       @SerializedName("@new_close") var newClose: String)
{
}
