/*
 * Checks that MainConfig on an empty folder starts fresh, uses the disk connector, takes the
 * folder name as label and keeps every derived path inside the root. It also checks that after
 * prepare().persistConfig() a second load keeps the uuid and ToolkitConfig reads the same values.
 * A MIGRATION file turns on migration until newMigrationMode(0) ends it.
 */
package de.dorrora.si3

import de.dorrora.si3.toolkit.ToolkitConfig
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files

class MainConfigTest {

  @Test def freshFolderGetsPathsUnderItAndPersistsWhatTheToolkitReads(): Unit = {
    val root = Files.createTempDirectory("repo")
    val conf = MainConfig(root)
    assertTrue(conf.isFreshStart)
    assertEquals("disk", conf.connectorType)
    assertEquals(root.getFileName.toString, conf.label)
    // eventsDir is a String, so it is turned into a Path before the startsWith check.
    for (p <- List(conf.pageDir, conf.pageTrashDir, conf.objectDir, conf.rawObjectDir, conf.tmpPagesDir, conf.indexFile,
      conf.pageCounterFile, conf.dumpsDir, conf.objectDataCorruptsDir, conf.pageDataCorruptsDir, conf.userDefinedKeysFile,
      java.nio.file.Paths.get(conf.eventsDir), conf.statusFile, conf.versionFile, conf.lastRunConfFile))
      assertTrue(p.startsWith(root), p.toString)
    conf.prepare().persistConfig()

    val again = MainConfig(root)
    assertFalse(again.isFreshStart)
    assertEquals(conf.uuid, again.uuid)
    // The persisted settings hold no pekko section, only what the server and the toolkit read.
    assertFalse(Files.readString(conf.lastRunConfFile).contains("pekko"))
    val tk = ToolkitConfig(root.toString)
    assertEquals(conf.pageDir, tk.pageDir)
    assertEquals(conf.objectDir, tk.objectDir)
    assertEquals(conf.pageMaxChunks, tk.pageMaxChunks)
  }

  @Test def migrationFileStartsMigrationAndTheModePersists(): Unit = {
    val root = Files.createTempDirectory("repo")
    // The content "1" makes migrationMode LegacyConfig.Init.
    Files.writeString(root.resolve("MIGRATION"), "1\n")
    val conf = MainConfig(root)
    assertEquals(legacy.LegacyConfig.Init, conf.migrationMode)
    conf.newMigrationMode(0)
    assertFalse(MainConfig(root).isMigration)
  }
}
