/*
 * Wraps a single read-only UserRes under result, with no logic of its own.
 */
package com.galrilix.mobileapp.models.res

class VerifyAuthCodeRes(val result: UserRes) {
}
