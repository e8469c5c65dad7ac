/*
 * Holds latitude and longitude as strings, with Gson reading them from matching JSON keys.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

class LocationModel(@SerializedName("latitude")var latitude: String, @SerializedName("longitude")var longitude: String) {

}
