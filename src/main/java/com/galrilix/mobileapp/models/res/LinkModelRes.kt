package com.galrilix.mobileapp.models.res

/**
 * Snake-case property names mirror the response keys for a linked site.
 */
@Suppress("unused")
class LinkModelRes(var site_no: String, var site_name: String, var alt_id: String, var emergency: Boolean)
{
}
