/*
 * Base for the credential types: it holds the client and user ids and leaves the Authorization
 * header value to subclasses.
 */
package sh.locus.lotr.sdk.auth

import android.util.Base64

abstract class AuthParams(private val clientId: String,
                               private val userId: String) {

  /**
   * NO_WRAP keeps the encoded text on one line, as a header value requires.
   */
  fun encodeBase64(token: String) =
          Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP)

  companion object {
    // Undoes getCombinedUserId, so "c1/u1" gives ["c1", "u1"]. An id that contains "/" splits into
    // more parts.
    fun splitCombinedUserId(combinedUserId: String) =
            combinedUserId.split("/")
  }

  abstract fun getAuthorization(): String

  fun getClientId() = clientId

  fun getUserId() = userId

  fun getCombinedUserId(): String = "$clientId/$userId"

}
