/*
 * Plain holder for a user's id, username, names, email and phone, all mutable strings.
 */
package com.galrilix.mobileapp.models.res

class UserRes(var id: String, var username: String, var first: String, var last: String, var email: String, var phone: String) {
}
