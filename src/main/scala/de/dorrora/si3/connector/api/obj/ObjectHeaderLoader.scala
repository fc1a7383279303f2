/*
 * Declares an empty trait, so implementing it adds no methods.
 */
package de.dorrora.si3.connector.api.obj

trait ObjectHeaderLoader
