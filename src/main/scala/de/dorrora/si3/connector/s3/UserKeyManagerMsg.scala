/*
 * Empty marker trait letting types be grouped and matched as UserKeyManagerMsg.
 */
package de.dorrora.si3.connector.s3

trait UserKeyManagerMsg
