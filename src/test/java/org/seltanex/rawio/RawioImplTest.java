/*
 * Runs each file rule against both the native direct implementation and the emulation: padding and
 * cutting, strict lengths, index ranges, whole-sector growth and refusal after close, plus an
 * emulation check that sectors written concurrently stay separate.
 */
package org.seltanex.rawio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// DirectIOImpl と EmulationRawIOImpl の規則.
class RawioImplTest {
	@TempDir
	Path dir;

	/**
	 * The file name is the same on every call, so a test that reopens it sees what the earlier
	 * instance wrote.
	 */
	private Rawio open(boolean direct) throws Exception {
		String name = dir.resolve("f.bin").toString();
		return (Rawio) (direct ? RawioInstance.openDirect(name) : RawioInstance.openEmulation(name));
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void nonStrictWritePadsAndCuts(boolean direct) throws Exception {
		Rawio io = open(direct);
		int sector = io.getSector();
		io.expansion(2);
		byte[] full = new byte[sector + 10];
		Arrays.fill(full, (byte) -1);
		// For a 512-byte sector the 522 bytes here are cut to 512; the three bytes below are
		// padded with zeros, and the file stays two sectors long.
		io.write(full, 0);
		io.write(new byte[] { 1, 2, 3 }, 1);
		assertArrayEquals(Arrays.copyOf(full, sector), io.read(0));
		assertArrayEquals(Arrays.copyOf(new byte[] { 1, 2, 3 }, sector), io.read(1));
		assertEquals(2L * sector, Files.size(dir.resolve("f.bin")));
		io.destroy();
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void strictLengthAndRangeErrors(boolean direct) throws Exception {
		Rawio io = open(direct);
		int sector = io.getSector();
		io.expansion(1);
		// The strict flag demands an exact sector length and fails with IOException, while a short
		// read buffer fails with IllegalArgumentException; valid indexes run from 0 to length() -
		// 1.
		assertThrows(IOException.class, () -> io.write(true, new byte[sector - 1], 0));
		assertThrows(IllegalArgumentException.class, () -> io.read(new byte[sector - 1], 0));
		assertThrows(IllegalArgumentException.class, () -> io.read(-1));
		assertThrows(IllegalArgumentException.class, () -> io.read(1));
		assertThrows(IllegalArgumentException.class, () -> io.write(new byte[sector], 1));
		io.destroy();
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void expansionGrowsByWholeSectors(boolean direct) throws Exception {
		Rawio io = open(direct);
		int sector = io.getSector();
		// The trailing 100-byte partial sector is not counted, so the reopened file reports one
		// sector.
		Files.write(dir.resolve("f.bin"), new byte[sector + 100]);
		io.destroy();
		Rawio re = open(direct);
		assertEquals(1, re.length());
		re.expansion(0);
		re.expansion(-1);
		assertEquals(1, re.length());
		// Zero and negative counts changed nothing; three more sectors give four, and the file
		// becomes exactly 4 * sector bytes.
		re.expansion(3);
		assertEquals(4, re.length());
		assertEquals(4L * sector, Files.size(dir.resolve("f.bin")));
		re.destroy();
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void closedFileIsRefused(boolean direct) throws Exception {
		Rawio io = open(direct);
		int sector = io.getSector();
		io.expansion(1);
		io.destroy();
		// A second destroy is tolerated; afterwards I/O throws IOException and the getters return
		// -1 or null.
		io.destroy();
		assertThrows(IOException.class, () -> io.read(new byte[sector], 0));
		assertThrows(IOException.class, () -> io.write(new byte[sector], 0));
		assertThrows(IOException.class, () -> io.expansion(1));
		assertEquals(-1, io.length());
		assertEquals(-1, io.getSector());
		assertNull(io.getName());
	}

	@Test
	void emulationReadAndWriteOfOtherSectorsDoNotMix() throws Exception {
		Rawio io = open(false);
		io.expansion(2);
		byte[] one = new byte[512];
		Arrays.fill(one, (byte) 1);
		io.write(one, 0);
		// Rewrites sector 1 while the main thread keeps reading sector 0, which must come back all
		// ones each time.
		Thread writer = new Thread(() -> {
			try {
				for (int i = 0; i < 2000; i++) {
					io.write(new byte[] { 2 }, 1);
				}
			} catch (Exception e) {
			}
		});
		writer.start();
		while (writer.isAlive()) {
			assertArrayEquals(one, io.read(0));
		}
		writer.join();
		assertArrayEquals(one, io.read(0));
		io.destroy();
	}
}
