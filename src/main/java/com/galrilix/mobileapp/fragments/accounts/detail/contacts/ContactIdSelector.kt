package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import com.galrilix.mobileapp.models.AccountContactModel

// Maps a contact to its id
private val ec: (AccountContactModel) -> String = { ec -> ec.id }
