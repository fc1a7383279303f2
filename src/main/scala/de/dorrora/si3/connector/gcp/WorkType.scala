/*
 * Declares a marker trait without members, used only for typing.
 */
package de.dorrora.si3.connector.gcp

trait WorkType
