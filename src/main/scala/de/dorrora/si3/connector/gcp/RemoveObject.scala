package de.dorrora.si3.connector.gcp

import java.nio.file.Path
import java.util.function.Consumer

/**
 * Delete an existing remote object.
 *
 * @param oid             ID of the object
 * @param consumer        If the job was successful, provides object path and OID as tuple
 * @param updateTrackers  If the job was successful and if `true`, forwards `consumer` to update list of tracked files
 * @param tmpObjectPath   If `!=null`, local path to the object to delete that will be created temporarily.
 *                        Delete file afterwards.
 * @param isRaw           If `true`, treats the file as a raw file. Default is `false`
 */
case class RemoveObject(oid: String, consumer: Consumer[(String, Long)], updateTrackers: Boolean,
                        tmpObjectPath: Path, isRaw: Boolean = false) extends WorkType
