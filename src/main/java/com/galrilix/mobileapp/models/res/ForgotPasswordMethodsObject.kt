package com.galrilix.mobileapp.models.res

/**
 * Wraps the contact methods so they parse from a nested object.
 */
@Suppress("unused")
class ForgotPasswordMethodsObject(var methods: ContactMethods)
