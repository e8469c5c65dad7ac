package com.galrilix.mobileapp.models

/**
 * The constants are lowercase, so their names are exactly "phone" and "email".
 */
enum class ContactMethodType {
    phone,
    email
}
