package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import phone.sms.SmsBilling;

/**
 * In play: the in-game menu (state 9, LSK), the phone's pause (pauseApp / startApp) and game over
 * (the enemy of stage 101, slot 27 at x 600, hits for 38).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenuTest {
	/**
	 * One game is started for all tests, which run in name order and continue from each other's
	 * state.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		Phone.title(Phone.LSK); // "Mở âm thanh?" yes
		Phone.newGame();
	}

	/** The music the game is playing now ("" when stopped). */
	static String music() throws Exception {
		Object sound = Phone.get("main.Director", "sound");
		return (String) Phone.field(sound, "currentName").get(sound);
	}

	/**
	 * Pure green pixels (the player's dot on the minimap) in the top-right corner of the frames drawn, the most
	 * of three (a frame begins painting as Phone.frames returns, so each read waits until that paint is done).
	 */
	static int minimapGreen() throws Exception {
		Object game = Phone.get("main.cMIDlet", "game");
		Image screen = (Image) Phone.field(game, "backBuffer").get(game);
		int most = 0;
		for (int f = 0; f < 3; f++) {
			Phone.frames(2);
			// Waits until the paint begun as frames returned is finished before reading pixels.
			Phone.delivered(MIDletBridge.getMIDletAccess().getDisplayAccess());
			int[] px = new int[100 * 80];
			// A 100x80 region at x 220, y 0: the top-right corner of the 320-wide screen (220 +
			// 100 = 320).
			screen.getRGB(px, 0, 100, 220, 0, 100, 80);
			int n = 0;
			for (int p : px) {
				// Alpha is masked off, so only pure green counts.
				n += (p & 0xffffff) == 0x00ff00 ? 1 : 0;
			}
			most = Math.max(most, n);
		}
		return most;
	}

	static boolean is(String className, String field) throws Exception {
		return (Boolean) Phone.get(className, field);
	}

	static int hp() throws Exception {
		return ((int[]) Phone.get("main.GameData", "hp"))[0];
	}

	static int flowState() throws Exception {
		return (Integer) Phone.get("main.PurchaseFlow", "state");
	}

	/** Stands the player by the enemy with little HP left, until the enemy's hit kills it: the revive offer. */
	static void dieByTheEnemy() throws Exception {
		Object player = Phone.actor(0);
		// 584 << 8 puts the player 16 units left of the enemy at 600.
		Phone.field(player, "xPos").set(player, 584 << 8);
		// Leaves 30 HP, under the enemy's 38-point hit, so one hit kills.
		Phone.call("main.GameData", "takeDamage", 0, hp() - 30);
		for (int i = 0; i < 300 && !is("main.PurchaseFlow", "active"); i++) {
			Phone.frames(1);
		}
		assertEquals(0, hp());
		assertTrue("the revive offer", is("main.PurchaseFlow", "active"));
		// The revive offer is item 2 of PurchaseFlow.
		assertEquals(2, Phone.get("main.PurchaseFlow", "selectedItem"));
		assertEquals(7, Phone.state());
	}

	@Test
	public void a_optionsTurnTheMinimapAndTheMusicOffInPlay() throws Exception {
		assertTrue(minimapGreen() > 0);
		assertTrue(music().startsWith("city"));
		Phone.press(Phone.LSK);
		assertEquals(9, Phone.state());
		// Opening the in-game menu stops the music.
		assertEquals("", music());
		// "Lựa chọn"; "Bản đồ: Mở" -> "Đóng"; "Âm thanh: Mở" -> "Đóng"; RSK closes the options
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RSK);
		assertEquals(9, Phone.state());
		Phone.press(Phone.RSK); // back to play
		assertEquals(7, Phone.state());
		assertEquals(0, minimapGreen());
		assertEquals("", music());

		// both on again, then "Tiếp tục chơi"
		Phone.keys(Phone.LSK, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RSK, Phone.DOWN, Phone.FIRE);
		assertEquals(7, Phone.state());
		assertTrue(minimapGreen() > 0);
		assertTrue(music().startsWith("city"));
	}

	@Test
	public void b_thePhonesPauseHoldsTheGameUntilAKey() throws Exception {
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		Object player = Phone.actor(0);
		Object x = Phone.field(player, "xPos").get(player);
		midlet.pauseApp();
		assertTrue(is("main.GameState", "paused"));
		assertEquals("", music());
		midlet.startApp();
		assertEquals(0, minimapGreen()); // "Tạm dừng" / "Ấn phím bất kỳ" on black, not the stage
		assertTrue(is("main.GameState", "paused"));
		Phone.hold(Phone.RIGHT, 3); // any key resumes, and only resumes
		assertFalse(is("main.GameState", "paused"));
		// The key that resumes does not move the player.
		assertEquals(x, Phone.field(player, "xPos").get(player));
		assertTrue(music().startsWith("city"));
		assertTrue(minimapGreen() > 0);

		Phone.press(Phone.LSK); // paused in the in-game menu, it resumes there without music
		midlet.pauseApp();
		Phone.press(Phone.FIRE);
		assertFalse(is("main.GameState", "paused"));
		assertEquals(9, Phone.state());
		assertEquals("", music());
		Phone.press(Phone.RSK);
		assertEquals(7, Phone.state());
		assertTrue(music().startsWith("city"));
	}

	@Test
	public void c_theMenuLeadsToSmsHelpAndBackToTheTitle() throws Exception {
		Phone.press(Phone.LSK);
		Phone.press(Phone.FIRE); // "SMS"
		assertEquals(20, Phone.state());
		Phone.press(Phone.RSK);
		assertEquals(9, Phone.state());
		Phone.press(Phone.UP); // wraps to "Quay lại Menu chính"
		Phone.press(Phone.UP); // "Trợ giúp"
		Phone.press(Phone.FIRE);
		assertEquals(11, Phone.state());
		Phone.press(Phone.RSK);
		assertEquals(9, Phone.state());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // "Quay lại Menu chính?"
		Phone.press(Phone.RSK); // "Không": stays
		assertEquals(9, Phone.state());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LSK); // "Đồng ý"
		assertEquals(5, Phone.state());
		assertEquals("menu", music());
	}

	@Test
	public void d_deathEndsTheGameThenContinueLoadsTheSaveAndExitLeaves() throws Exception {
		Phone.newGame();
		// a save in slot 0 as a player makes one: the full version offered after dialog 53 (x 760), declined
		Object player = Phone.actor(0);
		// 760 << 8 puts the player where dialog 53 starts.
		Phone.field(player, "xPos").set(player, 760 << 8);
		for (int i = 0; i < 100 && !is("main.GameState", "dialogActive"); i++) {
			Phone.frames(1);
		}
		assertEquals(53, Phone.get("main.Director", "dialogId"));
		// At most 30 pages of the dialog.
		for (int i = 0; i < 30 && is("main.GameState", "dialogActive"); i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.pageOffer();
		Phone.press(Phone.RSK);
		Phone.waitState(18);
		Phone.press(Phone.FIRE); // the empty slot: "Lưu kỷ lục?"
		Phone.press(Phone.LSK);
		assertTrue(((boolean[]) Phone.get("main.GameData", "slotUsed"))[0]);
		Phone.press(Phone.RSK);
		Phone.waitState(7);

		dieByTheEnemy();
		Phone.pageOffer();
		Phone.press(Phone.LSK); // "Chấp nhận": the SMS goes out unpaid
		for (int i = 0; i < 100 && flowState() != 4; i++) {
			Phone.frames(1);
		}
		assertEquals("Nạp thẻ thất bại!", 4, flowState());
		// The SMS sent last is the one for the revive.
		assertArrayEquals(new String[] { "sms://9579", "GHDC NH" }, SmsBilling.sent.get(SmsBilling.sent.size() - 1));
		// After the failure the flow shows the offer again.
		Phone.pageOffer(); // back at the offer
		Phone.press(Phone.RSK); // "Không"
		Phone.waitState(9);
		assertTrue(is("main.Director", "gameOver"));
		assertEquals(0, hp());
		Phone.press(Phone.RSK); // "Tiếp tục chơi": the title, then the save slots to load
		assertEquals(18, Phone.state());
		// Loading from here returns to the title (state 5) if left.
		assertEquals(5, Phone.get("main.GameState", "returnState"));
		Phone.keys(Phone.FIRE, Phone.LSK, Phone.LSK); // slot 0: "Tải" / "Xóa", "Tải"; "Tải ghi chép này?"
		Phone.waitState(2);
		for (int i = 0; i < 300 && Phone.state() != 7; i++) { // the opening dialog, paged with FIRE
			if (is("main.GameState", "dialogActive")) {
				Phone.press(Phone.FIRE);
			} else {
				Phone.frames(1);
			}
		}
		assertEquals(7, Phone.state());
		assertFalse(is("main.Director", "gameOver"));
		assertTrue(hp() > 0);

		// A second death, this time declined straight away, to reach "Thoát".
		dieByTheEnemy();
		Phone.pageOffer();
		Phone.press(Phone.RSK);
		Phone.waitState(9);
		assertTrue(is("main.Director", "gameOver"));
		Phone.press(Phone.LSK); // "Thoát"
		assertEquals(5, Phone.state());
	}
}
