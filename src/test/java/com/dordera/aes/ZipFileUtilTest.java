package com.dordera.aes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final byte[] DEX = "dex\n035 root".getBytes(StandardCharsets.UTF_8);
	private static final byte[] MANIFEST = "<manifest/>".getBytes(StandardCharsets.UTF_8);

	/** Writes a zip holding the given names and contents, in that order. */
	private static File writeZip(File zip, Object... namesAndBytes) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndBytes.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
				out.write((byte[]) namesAndBytes[i + 1]);
			}
		}
		return zip;
	}

	private File writeApp() throws IOException {
		return writeZip(new File(tmp.getRoot(), "app.apk"),
				"AndroidManifest.xml", MANIFEST,
				"assets/classes.dex", "not the root one".getBytes(StandardCharsets.UTF_8),
				"classes.dex", DEX);
	}

	private static void assertHoldsOnlyRootDex(File apk) throws IOException {
		try (ZipFile zip = new ZipFile(apk)) {
			assertEquals(List.of("classes.dex"), zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
			assertArrayEquals(DEX, zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes());
		}
	}

	@Test
	public void beginZipFileRepacksRootClassesDexAndRemovesFolder() throws IOException {
		ZipFileUtil.beginZipFile(writeApp().getPath());

		assertHoldsOnlyRootDex(new File(tmp.getRoot(), "en_app.apk"));
		assertFalse(new File(tmp.getRoot(), "app").exists());
	}

	@Test
	public void beginZipFileWithEmptyPathKeepsTheEarlierApk() throws IOException {
		ZipFileUtil.beginZipFile(writeApp().getPath());

		ZipFileUtil.beginZipFile("");

		assertHoldsOnlyRootDex(new File(tmp.getRoot(), "en_app.apk"));
	}

	@Test
	public void beginZipFileReportsFailuresAndKeepsOtherFolders() throws IOException {
		File bad = new File(tmp.getRoot(), "bad.apk");
		Files.write(bad.toPath(), DEX);
		File kept = new File(tmp.newFolder("my"), "kept.txt");
		Files.write(kept.toPath(), DEX);
		File dotted = writeZip(new File(tmp.newFolder("my.d"), "app"), "classes.dex", DEX);

		assertThrows(UncheckedIOException.class, () -> ZipFileUtil.beginZipFile(tmp.getRoot() + "/missing.apk"));
		assertThrows(UncheckedIOException.class, () -> ZipFileUtil.beginZipFile(bad.getPath()));
		assertFalse(new File(tmp.getRoot(), "en_bad.apk").exists());
		assertThrows(UncheckedIOException.class, () -> ZipFileUtil.beginZipFile(dotted.getPath()));
		assertTrue(kept.exists());
	}

	@Test
	public void unzipFileByNameWritesTheWholeNamedEntry() throws Exception {
		byte[] so = {0x7f, 'E', 'L', 'F', 1, 2, 3};
		File apk = writeZip(new File(tmp.getRoot(), "app.apk"),
				"AndroidManifest.xml", MANIFEST,
				"lib/arm/libx.so", so);
		File desc = new File(tmp.getRoot(), "desc/new");

		ZipFileUtil.unzipFileByName(apk.getPath(), "AndroidManifest.xml", desc.getPath());

		assertArrayEquals(MANIFEST,
				Files.readAllBytes(new File(desc, "AndroidManifest.xml").toPath()));
		assertEquals(1, desc.list().length);

		ZipFileUtil.unzipFileByName(apk.getPath(), "lib/arm/libx.so", desc.getPath());

		assertArrayEquals(so, Files.readAllBytes(new File(desc, "lib/arm/libx.so").toPath()));
		assertThrows(IOException.class, () -> ZipFileUtil.unzipFileByName(tmp.getRoot() + "/missing.zip", "classes.dex", desc.getPath()));
	}

	@Test
	public void deleteFileRemovesAFolderTree() throws IOException {
		File root = tmp.newFolder("root");
		File sub = new File(root, "sub");
		sub.mkdir();
		Files.write(new File(root, "a.txt").toPath(), DEX);
		Files.write(new File(sub, "b.txt").toPath(), DEX);

		ZipFileUtil.deleteFile(root);

		assertFalse(root.exists());
	}
}
