/*
 * Gson holder pairing a result string with a map from string keys to lists of Ints.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

class ContactListModel(
        @field:SerializedName("result")
        var result: String,
        @field:SerializedName("contact_lists")
        var contact_lists: Map<String, List<Int>>
) {
}
