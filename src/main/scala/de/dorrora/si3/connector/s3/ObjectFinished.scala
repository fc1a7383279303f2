package de.dorrora.si3.connector.s3

/** signals an ObjectActor that a load or save operation finished
  */
case class ObjectFinished(id: String, isRaw:Boolean = false) extends ObjMsg
