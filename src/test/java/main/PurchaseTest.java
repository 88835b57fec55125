package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.sms.SmsBilling;

/** SMS purchases (PurchaseFlow) on the SMS billing stand-in, which refuses every message as unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	/**
	 * One boot serves both tests, so they share game state and run in name order.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	@Test
	public void a_unpaidPurchaseFailsAndGrantsNothing() throws Exception {
		// Gold is read before the offer so the later check compares against the value at entry.
		int gold = (Integer) Phone.get("main.GameData", "gold");
		open(1); // "Mua 5000 Ngọc."
		Map<Integer, String> seen = accept();
		assertEquals("Đang gửi", seen.get(2));
		assertEquals("Nạp thẻ thất bại!", seen.get(4));
		// State 3 is success; it never appearing shows the refused SMS granted nothing.
		assertFalse(seen.containsKey(3));
		assertEquals("Mua 5000 Ngọc.", seen.get(1)); // back at the offer
		assertArrayEquals(new String[] { "sms://9579", "GHDC NN" }, last());
		close(Phone.RSK); // "Không" declines
		assertEquals(gold, Phone.get("main.GameData", "gold"));
		assertEquals(0, Phone.get("app.core.SmsSender", "sentCount"));
		// The store is opened with create true, so an unwritten store counts 0 records instead of
		// throwing.
		assertEquals(0, RecordStore.openRecordStore("TigerMessBank", true).getNumRecords());
	}

	@Test
	public void b_deliveredPurchaseIsGrantedCountedAndLimited() throws Exception {
		// The finally block turns delivery back off, so later tests see every SMS refused again.
		try {
			SmsBilling.deliver(true);
			int gold = (Integer) Phone.get("main.GameData", "gold");
			open(1);
			assertEquals("Nạp thẻ thành công. Chúc bạn chơi vui vẻ!", accept().get(3));
			confirm();
			assertArrayEquals(new String[] { "sms://9579", "GHDC NN" }, last());
			assertEquals(gold + 5000, Phone.get("main.GameData", "gold"));
			// the SMS counted (1) was spent on the item (0), and kept so in "TigerMessBank"
			assertEquals(0, Phone.get("app.core.SmsSender", "sentCount"));
			assertEquals(0, record("TigerMessBank").readInt());

			// the full version (one purchase only): refused while unpaid, bought once delivered
			SmsBilling.deliver(false);
			open(0);
			assertTrue(accept().containsKey(4));
			assertArrayEquals(new String[] { "sms://9779", "GHDC NO" }, last());
			// Paused stays false while the full version is unpaid, and turns true once it is
			// bought.
			assertFalse((Boolean) Phone.get("main.GameData", "paused"));
			SmsBilling.deliver(true);
			assertTrue(accept().containsKey(3)); // "Chấp nhận" again on the same offer
			confirm();
			assertTrue((Boolean) Phone.get("main.GameData", "paused"));
			DataInputStream limits = record("buylikeTiger_E62");
			assertEquals(0, limits.readInt()); // item 0: none left
			// Skips 9 ints (36 bytes) between item 0's count and the bought flag.
			limits.skipBytes(9 * 4);
			assertTrue(limits.readBoolean()); // bought
			assertEquals(gold + 5000, limits.readInt());

			// An item already bought must send no SMS, so the sent count is taken before reopening
			// it.
			int sent = SmsBilling.sent.size();
			Phone.call("main.PurchaseFlow", "begin", 0);
			// Two frames let the notice be laid out before its text is read.
			Phone.frames(2);
			assertTrue(screen(), screen().startsWith("thứ đồ này đã được mua"));
			close(Phone.LSK);
			assertEquals(sent, SmsBilling.sent.size());
		} finally {
			SmsBilling.deliver(false);
		}
	}

	/** Opens offer n as the SMS exchange menu does and pages through it (DOWN) to its last page. */
	private static void open(int n) throws Exception {
		assertFalse((Boolean) Phone.get("main.PurchaseFlow", "active"));
		Phone.call("main.PurchaseFlow", "begin", n);
		Phone.pageOffer();
	}

	/**
	 * Accepts the offer shown ("Chấp nhận", LSK). Returns the flow's states from then on, each with the text
	 * it showed, until it succeeded (3) or failed back to the offer (1).
	 */
	private static Map<Integer, String> accept() throws Exception {
		Map<Integer, String> seen = new LinkedHashMap<>();
		synchronized (SmsBilling.sent) { // holding the stand-in's list keeps the SMS unsent until "Đang gửi" is seen
			Phone.press(Phone.LSK);
			// Waits at most 100 frames while the flow is still sending (state 2) and no text is
			// laid out.
			for (int i = 0; i < 100 && flowState() == 2 && screen() == null; i++) {
				Phone.frames(1);
			}
			seen.put(flowState(), screen());
		}
		// At most 300 frames; each state is kept with the last non-null text it showed.
		for (int i = 0; i < 300; i++) {
			int state = flowState();
			String text = screen();
			// A state's first sighting is always kept, but a null text never replaces a text
			// already seen.
			if (!seen.containsKey(state) || text != null) {
				seen.put(state, text);
			}
			// && binds tighter than ||: stop on success with its text, or on the offer again after
			// a failure (4).
			if (state == 3 && text != null || state == 1 && seen.containsKey(4)) {
				break;
			}
			Phone.frames(1);
		}
		return seen;
	}

	/** Closes the success screen once it is shown (OK). */
	private static void confirm() throws Exception {
		// LSK pressed before the success screen waits for it would not close the flow.
		for (int i = 0; i < 100 && !(Boolean) Phone.get("main.PurchaseFlow", "awaitingConfirm"); i++) {
			Phone.frames(1);
		}
		close(Phone.LSK);
	}

	/** Presses the key that closes the flow. */
	private static void close(int key) throws Exception {
		Phone.press(key);
		assertFalse((Boolean) Phone.get("main.PurchaseFlow", "active"));
	}

	private static int flowState() throws Exception {
		return (Integer) Phone.get("main.PurchaseFlow", "state");
	}

	/** The text of the dialog's first page, or null while it is not laid out. */
	private static String screen() throws Exception {
		String[][] pages = (String[][]) Phone.get("app.core.TextPager", "pages");
		// Only the first page is read, its lines joined by spaces.
		return pages == null ? null : String.join(" ", pages[0]).trim();
	}

	private static String[] last() {
		// Each sent entry is { address, body }.
		return SmsBilling.sent.get(SmsBilling.sent.size() - 1);
	}

	private static DataInputStream record(String store) throws Exception {
		// Create false makes a missing store throw; record 1 is the first id RMS assigns.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
