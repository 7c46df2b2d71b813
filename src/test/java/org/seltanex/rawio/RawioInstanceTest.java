/*
 * Checks the entry points when the native library loads: open picks direct I/O and creates the
 * file, openDirect writes through to disk, openEmulation uses 512-byte sectors, and the boolean
 * overloads return a Mappingio.
 */
package org.seltanex.rawio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.seltanex.rawio.mapping.Mappingio;

// native ライブラリがロードできる場合.
class RawioInstanceTest {
	@TempDir
	Path dir;

	@Test
	void nativeLibraryIsExtractedAndLoaded() {
		assertTrue(NativeRawIO.useInit());
		// The property is read without a default here, so it must be set for the test run; the
		// library is expected as rawio.so in that directory.
		assertTrue(new File(System.getProperty(RawioDefine.PROPERTY_NAME), "rawio.so").isFile());
	}

	@Test
	void openPicksDirectIOAndCreatesMissingFile() throws Exception {
		File f = dir.resolve("new.bin").toFile();
		Baseio io = RawioInstance.open(f.getPath());
		assertTrue(f.isFile());
		assertTrue(io instanceof DirectIOImpl);
		// Direct I/O takes its sector size from the file store's block size, and the name is the
		// canonical path.
		assertEquals(Files.getFileStore(dir).getBlockSize(), io.getSector());
		assertEquals(f.getCanonicalPath(), io.getName());
		assertEquals(0, io.length());
		((Rawio) io).destroy();

		Mappingio map = (Mappingio) RawioInstance.open(true, f.getPath());
		assertEquals(Baseio.IO_TYPE_MAPPING, map.getType());
		assertTrue(map.getBaseio() instanceof DirectIOImpl);
	}

	@Test
	void openDirectWritesThroughNativeLibrary() throws Exception {
		Path f = dir.resolve("direct.bin");
		Baseio io = RawioInstance.openDirect(f.toString());
		assertTrue(io instanceof DirectIOImpl);
		io.expansion(2);
		byte[] b = new byte[io.getSector()];
		Arrays.fill(b, (byte) 7);
		io.write(true, b, 1);
		assertArrayEquals(b, io.read(1));
		byte[] file = Files.readAllBytes(f);
		// Sector 1 occupies file bytes sector up to 2 * sector.
		assertArrayEquals(b, Arrays.copyOfRange(file, b.length, 2 * b.length));
		((Rawio) io).destroy();
	}

	@Test
	void openEmulationUses512ByteSectors() throws Exception {
		Path f = dir.resolve("emu.bin");
		Baseio io = RawioInstance.openEmulation(f.toString());
		assertTrue(io instanceof EmulationRawIOImpl);
		assertEquals(512, io.getSector());
		io.expansion(2);
		io.write("abc".getBytes(), 1);
		// With 512-byte sectors, sector 1 starts at file byte 512.
		assertEquals('a', Files.readAllBytes(f)[512]);
		assertTrue(RawioInstance.openEmulation(true, f.toString()) instanceof Mappingio);
		((Rawio) io).destroy();
	}

	@Test
	void getSectorOfDrive() throws Exception {
		// A directory path gives a block size that is expected to match that of the root file
		// store.
		assertEquals(Files.getFileStore(Path.of("/")).getBlockSize(), RawioInstance.getSector(dir.toString()));
	}
}
