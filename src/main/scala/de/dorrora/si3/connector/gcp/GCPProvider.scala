/*
 * Builds a Cloud Storage client from connector configuration and checks that it can write to and
 * read from the configured bucket before handing it out. buildAndConnect loads the config, builds
 * the client and runs validateClient, and only then wraps both in GCP.Default, so a failure in any
 * step propagates instead of yielding a handle.
 */
package de.dorrora.si3.connector.gcp

import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.storage.{BlobId, BlobInfo, Storage, StorageOptions}
import com.google.common.collect.Lists
import de.dorrora.si3.common
import de.dorrora.si3.connector.api.kernel.SepKernelApi

import java.io.FileInputStream
import java.nio.file.Files

trait GCPProvider {
  def buildAndConnect(conf: GCPConnectorConfig, kernel: SepKernelApi): GCP
}

object GCPProvider extends GCPProvider {

  override def buildAndConnect(conf: GCPConnectorConfig, kernel: SepKernelApi): GCP = {
    val config = conf.loadGCPConfig()
    val client = buildClient(config, kernel)
    validateClient(client, config.opts.bucket)

    GCP.Default(client, config)
  }

  /**
   * Returns password from kernel if necessary.
   */
  private def getDecryptedKey(kernel: SepKernelApi, encrypted: String, uuid: String): String = {
    val encryptedPrefix = "{s-1}"
    if(encrypted.startsWith(encryptedPrefix)) {
      val decrypted = kernel.decryptPassword(encrypted.stripPrefix(encryptedPrefix), uuid)
      if(decrypted.trim.isEmpty) {
        common.fail("Password can not be empty string")
      }
      decrypted.trim
    } else {
      encrypted
    }
  }

  def buildClient(config: GCPConfig, kernel: SepKernelApi): Storage = {
    val password = getDecryptedKey(kernel, "", config.opts.uuid)

    // A configured credential file is read as Google credentials scoped to cloud-platform, and the
    // stream is closed even if parsing fails.
    val credentials = config.credentialFile.map(filePath => {
      val in = new FileInputStream(filePath)
      try {
        GoogleCredentials.fromStream(in).createScoped(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"))
      } finally {
        in.close()
      }
    })

    if(credentials.isDefined) {
      StorageOptions.newBuilder().setCredentials(credentials.get).build().getService
    } else {
      StorageOptions.newBuilder().build().getService
    }
  }

  def validateClient(client: Storage, bucket: String): Unit = {
    // Uploads the empty temp file under its own name, deletes the local copy, then downloads the
    // blob back to that path; the finally removes the local file either way.
    val tmp = Files.createTempFile("si3validate", "gcp")
    try {
      val key = tmp.getFileName.toString
      val blobId = BlobId.of(bucket, key)
      val blobInfo = BlobInfo.newBuilder(blobId).build()
      client.create(blobInfo, Files.readAllBytes(tmp))
      Files.delete(tmp)

      val blob = client.get(BlobId.of(bucket, key))
      blob.downloadTo(tmp)
    } finally {
      Files.deleteIfExists(tmp)
    }
  }
}
