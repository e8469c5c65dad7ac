/*
 * Holds a user's name, email and phone, set either directly or copied from a UserRes.
 */
package com.galrilix.mobileapp.models

import com.galrilix.mobileapp.models.res.UserRes

class UserModel {
    var username: String
    var email: String
    var phoneNumber: String

    constructor(username: String, email: String, phoneNumber: String) {
        this.username = username
        this.email = email
        this.phoneNumber = phoneNumber
    }

    /**
     * Delegates to the primary constructor, mapping UserRes.phone onto phoneNumber.
     */
    constructor(model: UserRes) : this(model.username, model.email, model.phone)
}
