/*
 * Carries a nullable email and phone as a BaseRes subtype.
 */
package com.galrilix.mobileapp.models.res

import com.fenlavo.emoba.models.reponse.BaseRes

class ContactMethods(
    var email: String?,
    var phone: String?
)  : BaseRes(){
}
