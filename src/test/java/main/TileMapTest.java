/*
 * Drives TileMap and ResourceLoader by class and method name through Phone.call, checking map
 * loading, tile lookups, stream reads and a missing file.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TileMapTest {
	static Object tile(int x, int y) throws Exception {
		return Phone.call("app.core.TileMap", "getTileType", x, y);
	}

	@Test
	public void loadsStageMapAndAnswersCollision() throws Exception {
		// loadMap is expected to return 8 + 60*15*4 = 3608 for this file.
		assertEquals(8 + 60 * 15 * 4, Phone.call("app.core.TileMap", "loadMap", "/m_date/p101.DAT"));
		assertEquals(960, Phone.call("app.core.TileMap", "getMapWidth"));
		assertEquals((byte) 1, tile(5, 5));
		assertEquals((byte) 3, tile(5, 13));
		assertEquals((byte) 4, tile(22, 9));
		// Out-of-range coordinates (x -1, y 15) read as type 3, and isBlocked treats type 3 at (5,
		// 13) as open.
		assertEquals((byte) 3, tile(-1, 5));
		assertEquals((byte) 3, tile(5, 15));
		assertEquals(false, Phone.call("app.core.TileMap", "isBlocked", 5, 13));
	}

	@Test
	public void readBytesFillsTheBufferFromTheOffset() throws Exception {
		byte[] buffer = new byte[5];
		// Three bytes read at offset 2 fill indices 2 to 4 and leave the first two zero.
		assertEquals(3, Phone.call("app.core.ResourceLoader", "readBytes", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), buffer, 2, 3));
		assertArrayEquals(new byte[] { 0, 0, 1, 2, 3 }, buffer);
	}

	@Test
	public void missingMapFails() throws Exception {
		assertEquals(-1, Phone.call("app.core.TileMap", "loadMap", "/m_date/p999.DAT"));
	}
}
