package com.galrilix.mobileapp.models

/**
 * userList is a read-only reference, exposed through the read-only List interface.
 */
class User2FAList(val userList: List<String> // readonly prop
)
