package com.galrilix.mobileapp.models.res

import com.google.gson.annotations.SerializedName

/**
 * Capitalised keys map onto camel-case properties; every value stays a string.
 */
@Suppress("unused")
class ProblemCodeRes(@SerializedName("Problem_Id") var problemId: String,
                     @SerializedName("Problem_Code") var problemCode: String,
                     @SerializedName("Description") var description: String)
{
}
