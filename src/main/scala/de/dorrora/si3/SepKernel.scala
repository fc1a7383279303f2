/*
 * Decrypts passwords by running sm_client Crypt from the sesam bin directory, which is resolved
 * from SM_BIN_SESAM on first use.
 */
package de.dorrora.si3

import de.dorrora.si3.common.fail
import de.dorrora.si3.connector.api.kernel.SepKernelApi

class SepKernel extends SepKernelApi {

  import sys.process._

  private lazy val sesamBinPath: String = {
    SesamIniFile.getRoot("SM_BIN_SESAM").getOrElse(fail("Cannot determine SM_BIN_SESAM path"))
  }

  override def decryptPassword(encryptedPassword: String, uuid: String): String = {
    val cmd = Seq(s"${sesamBinPath.replace("\"", "")}/sm_client", "Crypt", "-s", uuid, encryptedPassword)
    // Returns sm_client's standard output and throws if it exits with a nonzero code.
    cmd.!!
  }
}

object SepKernel {
  def apply(): SepKernel = new SepKernel()
}
