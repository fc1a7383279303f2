package de.dorrora.si3.connector.s3.`object`

import de.dorrora.si3.connector.api.obj.ObjectRewriter

/** S3 implementation of an [[ObjectRewriter]]. */
class S3ObjectRewriter extends ObjectRewriter:
    override def remove(id: String): Unit = ???
