/*
 * Checks the fallback when the native library cannot load: open gives emulation, openDirect throws
 * IOException and the sector size is 512.
 */
package org.seltanex.rawio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// native ライブラリがロードできない場合 (展開先が作れない). surefire はテストクラス毎に JVM を分ける.
class NativeMissingTest {
	@TempDir
	Path dir;

	@BeforeAll
	static void noLibrary() {
		// /dev/null is not a directory, so copying the library fails and useInit caches false;
		// this has to run before any useInit call.
		System.setProperty(RawioDefine.PROPERTY_NAME, "/dev/null/lib");
	}

	@Test
	void fallsBackToEmulation() throws Exception {
		assertFalse(NativeRawIO.useInit());
		String name = dir.resolve("f.bin").toString();
		assertTrue(RawioInstance.open(name) instanceof EmulationRawIOImpl);
		assertThrows(IOException.class, () -> RawioInstance.openDirect(name));
		assertEquals(512, RawioInstance.getSector(name));
	}
}
