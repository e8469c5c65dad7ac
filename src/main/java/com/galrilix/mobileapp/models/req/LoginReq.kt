/*
 * Holds credentials; getAsMap returns a new mutable map keyed username and password.
 */
package com.galrilix.mobileapp.models.req

class LoginReq(var username: String, var password: String) {
    fun getAsMap(): HashMap<String, String> {
        return hashMapOf("username" to username, "password" to password)
    }
}
