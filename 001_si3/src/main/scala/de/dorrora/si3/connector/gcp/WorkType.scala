package de.dorrora.si3.connector.gcp

import de.dorrora.si3.util.InjectionExtension._

/**
 * Not sealed, so implementations may be declared in other files.
 */
trait WorkType
