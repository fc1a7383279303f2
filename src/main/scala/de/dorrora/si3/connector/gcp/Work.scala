package de.dorrora.si3.connector.gcp

import de.dorrora.si3.server.actors.Message

/**
 * Piped to the Work Actor, stores a WorkType to execute
 *
 * @param work Actual work that will be executed
 */
case class Work(work: WorkType) extends Message[Unit]
