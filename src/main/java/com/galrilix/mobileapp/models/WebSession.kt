/*
 * Mutable pair of access and refresh token strings.
 */
package com.galrilix.mobileapp.models

class WebSession(var AccessToken: String, var RefreshToken: String)
