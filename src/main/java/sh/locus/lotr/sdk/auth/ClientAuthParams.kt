/*
 * Builds a Basic Authorization value from client id and password only, leaving out the user id.
 */
package sh.locus.lotr.sdk.auth

class ClientAuthParams(clientId: String,
                       userId: String,
                       private val password: String) : AuthParams(clientId, userId) {

  override fun getAuthorization() =
          "Basic ${encodeBase64("${getClientId()}:$password")}"
}
