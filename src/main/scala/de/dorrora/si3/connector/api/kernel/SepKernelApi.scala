/*
 * Abstract contract with one method mapping an encrypted password and uuid to a String.
 */
package de.dorrora.si3.connector.api.kernel

trait SepKernelApi {

  def decryptPassword(encryptedPassword: String, uuid: String): String

}
