/*
 * Adds mutable email and phone strings to whatever BaseRes already carries, with no behaviour of
 * its own.
 */
package com.galrilix.mobileapp.models.res

import com.fenlavo.emoba.models.reponse.BaseRes

class VerifyTempPasswordRes(var email: String, var phone:  String) : BaseRes() {
}
