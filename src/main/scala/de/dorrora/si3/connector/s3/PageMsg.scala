/*
 * Empty marker trait; MovePageToTrashOrRecover mixes it in, so PageMsg patterns match it.
 */
package de.dorrora.si3.connector.s3

trait PageMsg
