package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/**
 * Save slots (state 18), saves in RecordStore "TigerHero_QQ<slot>". In play the save screen opens when the
 * full-version offer that ends dialog 53 (the story trigger at x 760 in stage 101) is declined.
 * The restart is MicroEmulator's own: Exit on the title destroys the MIDlet, then Common.initMIDlet starts it
 * again in a new MIDlet class loader (fresh game classes) on the same record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/** What saveGame writes and loadGame reads back, by GameData field. */
	static final String[] SAVED = { "gold", "charLevel", "hp", "mp", "exp", "rank", "morale", "equipped", "skillSlots",
			"skillCount", "inventory", "itemCount", "buffCount", "equipCount", "hintFlags", "stanceLevels", "chapter",
			"lastMap", "lastDoor", "difficulty", "clearedFlags" };
	/**
	 * The header is compared after the restart before any load, since loadSlotInfo reads only
	 * these fields.
	 */
	static final String[] HEADER = { "slotMonth", "slotDay", "slotHour", "slotMinute", "slotChapter" };

	@Test
	public void a_aSaveOutlastsARestartAndLoadsBack() throws Exception {
		Phone.boot();
		Phone.title(Phone.LSK);
		Phone.newGame(); // slot 0
		declineTheOffer();
		Object player = Phone.actor(0);
		int x = (Integer) Phone.field(player, "xPos").get(player), y = (Integer) Phone.field(player, "yPos").get(player);
		// Positions are fixed point with 8 fraction bits: 760 << 8 = 194560, and x >> 8 gives
		// pixels.
		assertTrue(Math.abs((x >> 8) - 760) <= 16); // at the dialog-53 trigger (x 760), whose range is 16
		// what a player gathers in play (set here, where no hint box opens over play): gems, a level,
		// lost HP/MP, potions, an element worn, skill progress
		Phone.call("main.GameData", "addGold", 1234);
		((int[]) data("charLevel"))[0] = 3;
		((int[]) data("hp"))[0] = 321;
		((int[]) data("mp"))[0] = 7;
		Phone.call("main.GameData", "addItemOfId", 24, 3);
		Phone.call("main.GameData", "addItemOfId", 2, 2);
		assertTrue((Boolean) Phone.call("main.GameData", "equipItem", 1, 0));
		Phone.call("main.GameData", "addSkillProgress", 0, 1, 1);
		Phone.call("main.GameData", "rankUp", 1);
		Phone.call("main.GameData", "markCleared", 101, 1); // a gate passed, as the gate marks it
		// The slot is empty before saving, so the later true shows this save wrote it.
		assertFalse(used(0));
		press(Phone.FIRE, 7); // the empty slot: "Lưu kỷ lục?"
		press(Phone.LSK, 0);
		assertTrue(used(0));
		assertEquals(1, records(0).length);
		// The values are kept as strings because the restarted game's classes come from another
		// loader and its objects can't be compared directly.
		String saved = values(SAVED), header = values(HEADER);
		back(7); // play
		toTitle();
		Phone.keys(Phone.UP, Phone.FIRE); // 退出游戏
		Phone.waitState(0);
		// Waits up to 500 x 20 ms = 10 s for the launcher to replace the destroyed MIDlet.
		for (int i = 0; i < 500 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) { // the phone's launcher
			Thread.sleep(20);
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Phone reads through this loader; left on the old one, it would still see the first
		// game's statics.
		Phone.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		for (int i = 0; i < 500 && !(Boolean) Phone.get("main.GameState", "started"); i++) {
			Thread.sleep(20);
		}
		assertFalse(used(0)); // a new GameData: not read yet
		Phone.title(Phone.LSK);
		toSlots();
		assertTrue(used(0)); // its header, read by loadSlotInfo: "Chặng:", "Thời gian:"
		assertEquals(header, values(HEADER));
		press(Phone.FIRE, 5); // "Tải" / "Xóa"
		press(Phone.FIRE, 2); // "Tải ghi chép này?"
		Phone.press(Phone.LSK);
		Phone.toPlay();
		// the loader (ScrollCamera.updateCamera) puts the player at savedX/Y
		assertEquals(x, data("savedX"));
		assertEquals(y, data("savedY"));
		// Only whole pixels are compared, since the fraction bits may differ.
		assertEquals(x >> 8, Phone.number(Phone.actor(0), "xPos") >> 8);
		assertEquals(101, Phone.get("main.GameState", "stageId"));
		assertEquals(saved, values(SAVED));
	}

	@Test
	public void b_aUsedSlotIsOverwrittenOnlyWhenConfirmed() throws Exception {
		toTitle();
		Object screen = Phone.get("main.Director", "gameScreen");
		// This is the live field, so the planted message must be cleared by the new game.
		String[] queue = (String[]) Phone.field(screen, "messageQueue").get(screen);
		queue[0] = "a message left from the last game";
		toSlots();
		selectSlot(1);
		press(Phone.FIRE, 6); // "Bắt đầu chơi game mới?"
		Phone.press(Phone.LSK);
		Phone.toPlay();
		assertFalse("a new game writes no save", used(1));
		assertFalse(Arrays.asList(queue).contains("a message left from the last game"));
		declineTheOffer();
		selectSlot(0);
		press(Phone.FIRE, 1); // "Lưu lại" / "Tải"
		press(Phone.FIRE, 4); // "Sửa lại hồ sơ lưu trữ này không?"
		// The old record's bytes are kept to show that a cancel leaves them untouched.
		byte[] old = records(0)[0];
		press(Phone.RSK, 0); // cancel: the old save stays
		assertArrayEquals(new byte[][] { old }, records(0));
		// Opens "Lưu lại" again and accepts the overwrite with LSK.
		Phone.keys(Phone.FIRE, Phone.FIRE, Phone.LSK); // "Lưu lại", "Đồng ý"
		assertEquals(0, subState());
		byte[][] now = records(0);
		assertEquals(1, now.length);
		assertEquals(1234, gold(old));
		// Reads at the same offset as the old save: the new game started with 0 gems, the old save
		// held 1234.
		assertEquals(0, gold(now[0])); // the new game's gems
		back(7);
	}

	@Test
	public void c_deleteEmptiesTheSlot() throws Exception {
		toTitle();
		toSlots();
		selectSlot(0);
		Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE); // "Xóa"
		assertEquals(3, subState()); // "Xóa ghi chép này?"
		press(Phone.LSK, 0);
		assertFalse(used(0)); // "Trống"
		// Deleting drops the whole store, not just its record.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("TigerHero_QQ0"));
		back(5); // the title
	}

	@Test
	public void d_anEmptyOrBrokenStoreShowsAnEmptySlot() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("TigerHero_QQ1", true);
		// Five bytes end inside the header, so reading the slot info runs out of data.
		rs.addRecord(new byte[] { 0, 0, 0, 5, 0 }, 0, 5); // cut short inside the header
		rs.closeRecordStore();
		// A store with zero records.
		RecordStore.openRecordStore("TigerHero_QQ2", true).closeRecordStore(); // no record
		toSlots();
		assertFalse(used(1) || used(2));
		selectSlot(1);
		press(Phone.FIRE, 6); // "Bắt đầu chơi game mới?"
	}

	/** From play: walk right into the dialog-53 trigger, close the dialog, decline the offer (RSK): save mode. */
	static void declineTheOffer() throws Exception {
		// 700 << 8 in fixed point, 700 px.
		Phone.field(Phone.actor(0), "xPos").set(Phone.actor(0), 700 << 8); // past the enemy (x 600), whose blows are random
		// RIGHT is held through the display across frames while FIRE presses close the dialog.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
		// At most 300 frames for the offer to open.
		for (int i = 0; i < 300 && !(Boolean) Phone.get("main.PurchaseFlow", "active"); i++) {
			Phone.frames(1);
			if ((Boolean) Phone.get("main.GameState", "dialogActive")) {
				assertEquals(53, Phone.get("main.Director", "dialogId"));
				Phone.press(Phone.FIRE);
			}
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
		Phone.pageOffer();
		Phone.press(Phone.RSK);
		Phone.waitState(18);
		assertFalse("the full version stays unbought", (Boolean) data("paused"));
	}

	/** From play: the in-game menu's "Quay lại Menu chính" to the title. */
	static void toTitle() throws Exception {
		Object screen = Phone.get("main.Director", "gameScreen");
		for (int i = 0; i < 10 && (Boolean) Phone.field(screen, "hasPendingMessage").get(screen); i++) {
			Phone.press(Phone.FIRE); // a hint box (the potions, the skill point) waits first
		}
		Phone.press(Phone.LSK);
		Phone.waitState(9);
		// Four DOWNs reach "Quay lại Menu chính"; FIRE picks it and LSK confirms.
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LSK);
		Phone.waitState(5);
	}

	/** Title 开始游戏 to the slot screen, as the title opens it (new game / load). */
	static void toSlots() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitState(18);
	}

	static void selectSlot(int slot) throws Exception {
		// At most three DOWN presses; the assertion message then shows where the screen stopped.
		for (int i = 0; i < 3 && game("saveSlot") != slot; i++) { Phone.press(Phone.DOWN); }
		assertEquals("state " + Phone.state() + ", sub-state " + subState(), slot, game("saveSlot"));
	}

	/** A key, then the slot screen's sub-state it leads to. */
	static void press(int key, int subState) throws Exception {
		Phone.press(key);
		assertEquals(subState, subState());
	}

	/** RSK on the slot screen: back where it was opened from. */
	static void back(int state) throws Exception {
		Phone.press(Phone.RSK);
		Phone.waitState(state);
	}

	static String values(String[] fields) throws Exception {
		StringBuilder s = new StringBuilder();
		for (String f : fields) { s.append(f).append(Arrays.deepToString(new Object[] { data(f) })); }
		return s.toString();
	}

	static byte[][] records(int slot) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("TigerHero_QQ" + slot, false);
		byte[][] records = new byte[rs.getNumRecords()][];
		for (int i = 0; i < records.length; i++) {
			records[i] = rs.getRecord(i + 1);
		}
		rs.closeRecordStore();
		return records;
	}

	/** The gems in a save: saveGame writes them after the header, stage, map and story bytes (117 bytes). */
	static int gold(byte[] save) throws Exception {
		// 117 bytes in, a 4-byte big-endian int as DataInputStream reads it.
		return new DataInputStream(new ByteArrayInputStream(save, 117, 4)).readInt();
	}

	static Object data(String field) throws Exception { return Phone.get("main.GameData", field); }
	static boolean used(int slot) throws Exception { return ((boolean[]) data("slotUsed"))[slot]; }
	static int subState() throws Exception { return (Integer) Phone.get("main.Director", "subState"); }

	/** A field of the Director (cMIDlet.game). */
	static int game(String field) throws Exception {
		Object game = Phone.get("main.cMIDlet", "game");
		return (Integer) Phone.field(game, field).get(game);
	}
}
