/*
 * Exercises the mapping layer over emulation and direct files: wrapping rules, holding mapped
 * sectors in memory until flush or write-back, reporting a failed flush, little-endian typed
 * access and clipping at the mapping's end.
 */
package org.seltanex.rawio.mapping;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.seltanex.rawio.Baseio;
import org.seltanex.rawio.Rawio;
import org.seltanex.rawio.RawioInstance;

// Mappingio と MappingOp. エミュレーション(512)と DirectI/O(4096)で shift が異なる.
class MappingioTest {
	@TempDir
	Path dir;

	private String name() {
		return dir.resolve("f.bin").toString();
	}

	@Test
	void getInstanceWrapsFileAndRefusesMapping() throws Exception {
		Baseio io = RawioInstance.openEmulation(name());
		Mappingio map = MappingioInstance.getInstance(io);
		assertEquals(Baseio.IO_TYPE_MAPPING, map.getType());
		assertSame(io, map.getBaseio());
		// A Mappingio cannot wrap another Mappingio.
		assertThrows(IllegalArgumentException.class, () -> MappingioInstance.getInstance(map));
	}

	@Test
	void mappedSectorsStayInMemoryUntilFlush() throws Exception {
		Mappingio map = (Mappingio) RawioInstance.openEmulation(true, name());
		map.expansion(4);
		map.write(new byte[] { 1 }, 1);
		Baseio file = RawioInstance.openEmulation(name());
		// No mapping exists yet, so the write went straight to the file.
		assertEquals(1, file.read(1)[0]);

		MappingOp op = map.addMapping(1, 2);
		// Mapping sectors 1 and 2 loads their current file content into memory.
		assertEquals(1, op.readByte(0));
		map.write(new byte[] { 2 }, 1);
		assertEquals(2, map.read(1)[0]);
		// The mapped write is visible through map but not in the file until flush.
		assertEquals(1, file.read(1)[0]);
		map.flush();
		assertEquals(2, file.read(1)[0]);

		map.write(new byte[] { 3 }, 3);
		// Sector 3 lies outside the mapping and is written through at once.
		assertEquals(3, file.read(3)[0]);
		assertTrue(map.isMapping(2));
		assertFalse(map.isMapping(3));
		assertEquals(1, map.mappingSize());
		// A range running past the last sector, 3, and a negative start are both refused.
		assertThrows(IllegalArgumentException.class, () -> map.addMapping(3, 2));
		assertThrows(IllegalArgumentException.class, () -> map.addMapping(-1, 1));
	}

	@Test
	void writeBackStartsAt32DirtySectors() throws Exception {
		Mappingio map = (Mappingio) RawioInstance.openEmulation(true, name());
		map.expansion(32);
		map.addMapping(0, 32);
		Baseio file = RawioInstance.openEmulation(name());
		for (int i = 0; i < 31; i++) {
			map.write(new byte[] { 1 }, i);
		}
		// Thirty-one dirty sectors stay in memory; the 32nd write pushes all of them, sector 0
		// included, to the file.
		assertEquals(0, file.read(0)[0]);
		map.write(new byte[] { 1 }, 31);
		assertEquals(1, file.read(0)[0]);
		assertEquals(1, file.read(31)[0]);
	}

	@Test
	void failedFlushIsReportedAndKeepsSectorDirty() throws Exception {
		Baseio io = RawioInstance.openEmulation(name());
		Mappingio map = MappingioInstance.getInstance(io);
		map.expansion(1);
		map.addMapping(0, 1);
		map.write(new byte[] { 1 }, 0);
		((Rawio) io).destroy();
		// With the base file destroyed the flush fails, and the second call fails again because
		// the sector is still dirty.
		assertThrows(IOException.class, map::flush);
		assertThrows(IOException.class, map::flush);
	}

	@Test
	void typedValuesAreLittleEndianOnFile() throws Exception {
		Mappingio map = (Mappingio) RawioInstance.openDirect(true, name());
		map.expansion(3);
		MappingOp op = map.addMapping(1, 2);
		int s = op.getSector();
		// Two mapped sectors give 2 * s bytes, addressed from the start of sector 1, so offset 8
		// is file byte s + 8.
		assertEquals(2 * s, op.getBinaryLength());
		op.writeBoolean(true, 0);
		op.writeByte((byte) -2, 1);
		op.writeChar('あ', 2);
		op.writeShort((short) -3, 4);
		op.writeInt(0x12345678, 8);
		// At s - 4 the long spans the boundary between the two mapped sectors, ending at offset s
		// + 3.
		op.writeLong(0x0102030405060708L, s - 4);
		assertTrue(op.readBoolean(0));
		assertEquals(-2, op.readByte(1));
		assertEquals('あ', op.readChar(2));
		assertEquals(-3, op.readShort(4));
		assertEquals(0x12345678, op.readInt(8));
		assertEquals(0x0102030405060708L, op.readLong(s - 4));
		map.flush();
		byte[] b = Files.readAllBytes(Path.of(name()));
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, Arrays.copyOfRange(b, s + 8, s + 12));
		assertArrayEquals(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }, Arrays.copyOfRange(b, 2 * s - 4, 2 * s + 4));
	}

	@Test
	void positionsOutsideMappingAreRefused() throws Exception {
		Mappingio map = (Mappingio) RawioInstance.openEmulation(true, name());
		map.expansion(2);
		MappingOp op = map.addMapping(0, 1);
		int end = op.getBinaryLength();
		// With 512-byte emulation sectors end is 512: an int at 510 would need bytes 510 to 513,
		// so it is refused, while the bulk calls clip at the end and return the 2 bytes actually
		// moved.
		assertThrows(IllegalArgumentException.class, () -> op.readInt(end - 2));
		assertThrows(IllegalArgumentException.class, () -> op.writeByte((byte) 1, end));
		assertEquals(2, op.writeBytes(new byte[] { 1, 2, 3 }, end - 2, 0, 3));
		byte[] out = new byte[3];
		assertEquals(2, op.readBytes(out, end - 2, 0, 3));
		assertArrayEquals(new byte[] { 1, 2, 0 }, out);
	}
}
