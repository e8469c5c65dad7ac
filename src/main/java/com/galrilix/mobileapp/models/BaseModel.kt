/*
 * Gives subclasses a toString that returns their JSON form.
 */
package com.galrilix.mobileapp.models

import com.google.gson.Gson

open class BaseModel {

    override fun toString(): String {
        // A new Gson instance is built on each call.
        val gson = Gson()
        return gson.toJson(this)
    }

}
