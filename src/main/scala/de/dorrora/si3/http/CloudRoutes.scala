package de.dorrora.si3.http

import de.dorrora.si3.common.{Execs, error}
import de.dorrora.si3.server.api.ServerCoordinatorApi
import spray.json.*

import scala.concurrent.Future

trait CloudRoutes:
	this: Routes =>

	/**
	 * The map steps in the status helpers run on this context.
	 */
	implicit val ec: Execs.syncEc.type = Execs.syncEc

	lazy val cloud = whenReady: c =>
		pathPrefix("cloud"):
			// Matches both /cloud and /cloud/; the GET, POST and DELETE alternatives are tried in
			// order.
			pathEndOrSingleSlash:
				get:
					complete(cloudStatus(c))
				~
				post:
					onSuccess(connect(c)):
						complete(JsObject(Map("status" -> JsString("OK"))))
				~
				delete:
					onSuccess(disconnect(c)):
						complete(JsObject(Map("status" -> JsString("OK"))))
			~
			path("version-cleaner"):
				get:
					onSuccess(versionCleaner(c)):
						complete(JsObject(Map("status" -> JsString("OK"))))

	/** Try to start the version cleaner for the currently running cloud connector
	  * @return
	  *   a future unit
	  */
	def versionCleaner(c: ServerCoordinatorApi): Future[Unit] = conf.connectorType.toLowerCase match
		// connectorType is matched case-insensitively, so "S3" or "AzureBlob" also work; any other
		// value gives a failed future, which onSuccess passes on as a failure.
		case "s3"        => c.s3.startVersionCleaner
		case "azureblob" => c.azureblob.startVersionCleaner
		case _           => Future.failed(error("Not using a cloud connector"))

	/** disconnect the currently running cloud connector
	  * @return
	  *   a future unit
	  */
	def disconnect(c: ServerCoordinatorApi): Future[Unit] = conf.connectorType.toLowerCase match
		case "s3"        => c.s3.disconnect()
		case "azureblob" => c.azureblob.disconnect()
		case _           => Future.failed(error("Not using a cloud connector"))

	/** connect the currently running cloud connector
	  * @return
	  *   a future unit
	  */
	def connect(c: ServerCoordinatorApi): Future[Unit] = conf.connectorType.toLowerCase match
		case "s3"        => c.s3.connect()
		case "azureblob" => c.azureblob.connect()
		case _           => Future.failed(error("Not using a cloud connector"))

	/** Get the cloud status for the current cloud connector
	  * @return
	  *   a future json map
	  */
	def cloudStatus(c: ServerCoordinatorApi): Future[Map[String, JsValue]] = conf.connectorType.toLowerCase match
		case "s3"        => s3Status(c)
		case "azureblob" => azStatus(c)
		case _           => Future.failed(error("Not using a cloud connector"))

	/** Status of the S3 connector as a json map
	  */
	def s3Status(c: ServerCoordinatorApi): Future[Map[String, JsValue]] =
		c.s3.status().map: obj =>
			val map = collection.mutable.Map(
				"connected" -> obj.connected.toJson,
				"error"     -> obj.error.toJson
			)
			// Connection details are added only when options are present; otherwise the map holds
			// just connected and error.
			obj.opts.foreach: opts =>
				map.put("store", opts.bucket.toJson)
				map.put("prefix", opts.prefix.toJson)
				map.put("region", opts.region.toJson)
				map.put("endpoint", opts.endpoint.toJson)
				map.put("retentionPeriod", opts.retentionPeriod.toJson)
			map.toMap

	/** Status of the Azure Blob connector as a json map
	  */
	def azStatus(c: ServerCoordinatorApi): Future[Map[String, JsValue]] =
		c.azureblob.status().map: obj =>
			val map = collection.mutable.Map(
				"connected" -> obj.connected.toJson,
				"error"     -> obj.error.toJson
			)
			obj.opts.foreach: opts =>
				// The container goes under the same store key as the S3 bucket; Azure has no
				// region or retentionPeriod entries.
				map.put("store", opts.container.toJson)
				map.put("prefix", opts.prefix.toJson)
				map.put("endpoint", opts.endpoint.toJson)
			map.toMap
