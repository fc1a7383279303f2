package de.dorrora.si3.connector.api.page

trait PagePostModificationTest {
  /**
   * doNotMarkAsCorrupted defaults to false, so a plain call leaves marking enabled.
   */
  def run(pageId: Int,
          checkType: PagePostModificationTest.CheckType,
          doNotMarkAsCorrupted: Boolean = false,
          pathToContent: String = "",
          pathToBody: String = ""): Boolean

  def isActiveOnCreationAndGC: Boolean
}

/**
 * CheckType is sealed, so all its cases live in this file and matches over them can be checked for
 * completeness.
 */
object PagePostModificationTest {

  /**
    * Type definition for check type identification.
    *
    */
  sealed trait CheckType

  /**
    * Check is executed after page creation.
    *
    */
  object CreationTest extends CheckType

  /**
    * Check is executed after page modification.
    *
    */
  object ModificationTest extends CheckType

  /**
    * Check is executed after doing a health check.
    *
    */
  object HealthCheck extends CheckType

}
