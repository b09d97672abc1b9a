/*
 * Exercises the filing layer against a temporary folder made for each test. Before each test the
 * preference and config locations are pointed into that folder through system properties, and they
 * are cleared afterwards. The tests cover a file carried through Java serialization and a
 * preference file that falls back to an installed copy. They also cover checksummed metadata over
 * a small tree and the upload store's add, list and remove cycle.
 */
package com.dalvinia.filing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilingTest
{
  /**
   * JUnit creates a fresh folder for each test, so files written by one test never exist in
   * another.
   */
  @TempDir
  Path _dir;

  @BeforeEach
  void folders()
  {
    // Neither folder exists yet; each test creates only the subfolders it needs under them.
    System.setProperty("wpicore.preferences", _dir.resolve("prefs").toString());
    System.setProperty("wpicore.config", _dir.resolve("config").toString());
  }

  @AfterEach
  void clear()
  {
    // Cleared so that paths inside a deleted temporary folder do not carry over into other tests
    // in the same JVM.
    System.clearProperty("wpicore.preferences");
    System.clearProperty("wpicore.config");
  }

  @Test
  void serializableFileCarriesItsContentToATemporaryCopy() throws Exception
  {
    // The sender's file is written before serialization because its bytes must come out the other
    // side, as the read-back check shows.
    SerializableFile sent = new SerializableFile(new TempFilePath("transfer"), UtilsClasspath.VERSION_FILE);
    Files.write(sent.getFile().toPath(), "payload".getBytes());
    List<Integer> progress = new ArrayList<Integer>();
    // The listener records every value it is handed; the single value 7 asserted below is the byte
    // count of payload.
    sent.setListener(progress::add);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(sent);
    }
    SerializableFile received;
    // Reading the object back yields a second temporary file that holds the same bytes.
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
    {
      received = (SerializableFile) in.readObject();
    }
    assertEquals("payload", new String(Files.readAllBytes(received.getFile().toPath())));
    assertEquals(List.of(7), progress);
    // Each side removes only its own temporary file, so both cleanups are needed before neither
    // file remains.
    received.cleanupTemporaryFiles();
    sent.cleanupTemporaryFiles();
    assertFalse(received.getFile().exists());
    assertFalse(sent.getFile().exists());
  }

  @Test
  void preferenceFileFallsBackToTheInstalledCopy() throws IOException
  {
    // The destination lies under the preferences folder; with no installed copy yet there is no
    // source, and the file counts as removable.
    PreferenceFile file = new PreferenceFile(_dir.resolve("prefs/rules/a.properties").toFile());
    assertNull(file.getSource());
    assertTrue(file.isRemovable());

    // The same relative path under the config folder serves as the installed copy that the
    // preference file falls back to.
    File installed = _dir.resolve("config/rules/a.properties").toFile();
    installed.getParentFile().mkdirs();
    Files.write(installed.toPath(), "k=installed".getBytes());
    assertEquals(installed.toURI().toURL(), file.getSource());
    assertFalse(file.isRemovable());

    // Writing the destination makes the user's copy the current source, as the next two checks
    // show.
    try (OutputStream out = file.openDestination())
    {
      out.write("k=user".getBytes());
    }
    assertTrue(file.isDestinationCurrentSource());
    try (InputStream in = file.getSource().openStream())
    {
      assertEquals("k=user", new String(in.readAllBytes()));
    }
    // Deleting the user's copy makes the installed copy the source again.
    file.deleteDestination();
    assertEquals(installed.toURI().toURL(), file.getSource());
  }

  @Test
  void metaInfoListsATreeAndMatchesOnlyEqualFiles() throws IOException
  {
    // The path is built relative to the config base, so the folder lands inside the temporary
    // config folder.
    SimpleFilePath folder = new SimpleFilePath(SystemFileBase.CONFIG, "lib");
    folder.getFile().mkdirs();
    Files.write(new SimpleFilePath(folder, "a.jar").getFile().toPath(), "abc".getBytes());
    // The tree yields two entries, the folder and its one file, and both match right after
    // listing.
    Collection<FileMetaInfo> infos = FileMetaInfo.getInfoWithChildren(folder, null, new FileChecksumGenerator());
    assertEquals(2, infos.size());
    for (FileMetaInfo info : infos)
      assertTrue(info.hasMatch());

    // The length stays the same and one byte changes, so only the checksum can tell the
    // difference: the folder entry still matches and the file entry no longer does.
    Files.write(new SimpleFilePath(folder, "a.jar").getFile().toPath(), "abd".getBytes());
    long matching = infos.stream().filter(FileMetaInfo::hasMatch).count();
    assertEquals(1, matching);
    assertEquals("lib/a.jar", new SimpleFilePath(folder, "a.jar").getNameRelativeTo(SystemFileBase.CONFIG));
  }

  @Test
  void uploadFilesAreCopiedListedAndRemoved() throws IOException
  {
    File source = _dir.resolve("form.pdf").toFile();
    Files.write(source.toPath(), "pdf".getBytes());
    // Before the file is added, nothing of that name is in the upload store.
    assertFalse(UploadFileManager.willOverwriteOnImport(source));
    FilePath added = UploadFileManager.addFile(source);
    assertTrue(UploadFileManager.willOverwriteOnImport(source));
    assertEquals(List.of(added), new ArrayList<FilePath>(UploadFileManager.getAvailableFiles()));
    // The added file keeps its own name directly under the upload base.
    assertEquals("form.pdf", added.getNameRelativeTo(UploadFileManager.UPLOAD_BASE));
    UploadFileManager.removeFile(added);
    assertTrue(UploadFileManager.getAvailableFiles().isEmpty());
  }
}
