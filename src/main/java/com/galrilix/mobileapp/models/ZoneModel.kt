/*
 * Maps a zone event record from JSON through Gson annotations and builds a display label from its
 * zone id and description.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

/**
 * The defaults for description, gldisp_id and dispage_no apply only when this constructor is
 * called from Kotlin.
 */
class ZoneModel(@SerializedName("zone_id") var zone_id: String, @SerializedName("description") var description: String = "",
                @SerializedName("event_id") var event_id: String,
                @SerializedName("event_servtype") var event_servtype: String,
                @SerializedName("event_descr") var event_descr: String,
                @SerializedName("gldisp_id") var gldisp_id: String = "",
                @SerializedName("cs_no") var cs_no: String,
                @SerializedName("system_no") var system_no: Int,
                @SerializedName("dispage_no") var dispage_no: String = "") {

    /**
     * For zone_id "3" and description "Door" the label is "3 - Door".
     */
    val label: String
        get() = if (description != null) zone_id + " - " + description else zone_id
}
