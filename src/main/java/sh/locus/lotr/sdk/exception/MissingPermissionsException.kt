/*
 * SecurityException that carries the permission names not granted, so handlers catching
 * SecurityException also catch it.
 */
package sh.locus.lotr.sdk.exception

class MissingPermissionsException(val missingPermissions: Array<String>)
    : SecurityException("Permissions not granted")
