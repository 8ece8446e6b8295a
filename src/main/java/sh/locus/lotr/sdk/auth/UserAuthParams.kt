/*
 * Basic Authorization whose username is the combined id, so "c1/u1:pw" is what gets encoded.
 */
package sh.locus.lotr.sdk.auth

class UserAuthParams(clientId: String,
                     userId: String,
                     private val password: String) : AuthParams(clientId, userId){

  override fun getAuthorization() =
          "Basic ${encodeBase64("${getCombinedUserId()}:$password")}"
}
