package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.models.AccountContactModel

// Matches the contact with the given id
private fun ec(id: String): (AccountContactModel) -> Boolean = { contact -> contact.id == id }
