package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Stage 101 as a player meets it: new game, the opening story, walking and jumping, the gate to stage 202
 * and back, the gate to the world map, the enemy, a heavy hit's shake, and the story ops that wait for a key
 * and scroll (its records: /s_date/script101.bin, slot 22 on; its story: s101.bin); then the hit numbers, a transition's
 * end, the wrapping of a dialog's text and the release of the actors taken from the pool.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
	/**
	 * Actor slots in stage 101; FLOOR is the floor's y in pixels.
	 */
	static final int GATE = 22, ENEMY = 27, GATE_TO_202 = 31, FLOOR = 207;

	static Object actor(int slot) throws Exception {
		return Phone.actor(slot);
	}

	static Field field(Object o, String name) throws Exception {
		return Phone.field(o, name);
	}

	static int x() throws Exception {
		// Fixed point with 8 fraction bits, shifted to pixels.
		return Phone.number(actor(0), "xPos") >> 8;
	}

	static int y() throws Exception {
		return Phone.number(actor(0), "yPos") >> 8;
	}

	static int data(String field) throws Exception {
		return (Integer) Phone.get("main.GameData", field);
	}

	static int hp() throws Exception {
		return ((int[]) Phone.get("main.GameData", "hp"))[0];
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** FIRE once the player stands ready (not hurt, not still attacking). */
	static void attack() throws Exception {
		// Waits at most 30 frames for kind 0 with action 0 or 1; a FIRE pressed while hurt or
		// attacking could be lost.
		for (int i = 0; i < 30 && !(Phone.number(actor(0), "kind") == 0 && Phone.number(actor(0), "action") <= 1); i++) {
			Phone.frames(1);
		}
		Phone.press(Phone.FIRE);
	}

	/** The stage loader (state 2) opens the story's dialog; FIRE shows, pages and closes it, and play begins. */
	static void confirmOpeningDialog() throws Exception {
		for (int i = 0; i < 200 && !(Boolean) Phone.get("main.GameState", "dialogActive"); i++) {
			Phone.frames(1);
		}
		assertEquals(0, Phone.get("main.Director", "dialogId")); // "Tree Soul:…", portrait head3
		for (int i = 0; i < 10 && (Boolean) Phone.get("main.GameState", "dialogActive"); i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitState(7);
	}

	@Test
	public void a_newGameStartsStage101WithThePlayerOnTheFloor() throws Exception {
		Phone.boot();
		Phone.title(Phone.LSK); // sound on
		Phone.press(Phone.FIRE); // 开始游戏
		Phone.waitState(18);
		Phone.press(Phone.FIRE); // the empty slot: "Bắt đầu chơi game mới?"
		Phone.press(Phone.LSK);
		Phone.waitState(2);
		confirmOpeningDialog();
		assertEquals(101, Phone.get("main.GameState", "stageId"));
		for (int i = 0; i < 60 && y() != FLOOR; i++) {
			Phone.frames(1); // a new game starts at savedX/Y (0, 0): the player drops in at the stage's left end
		}
		assertTrue(x() < 20);
		assertEquals(FLOOR, y());
		assertEquals(3, Phone.number(actor(0), "floorBlock")); // standing on the solid floor
	}

	@Test
	public void b_rightWalksRightAndUpJumps() throws Exception {
		int x0 = x();
		// RIGHT held for 8 frames.
		Phone.hold(Phone.RIGHT, 8);
		assertTrue(x() > x0);
		Phone.press(Phone.UP);
		// Right after UP the player is above the floor.
		assertTrue(y() < FLOOR);
		for (int i = 0; i < 60 && y() != FLOOR; i++) {
			Phone.frames(1);
		}
		assertEquals(FLOOR, y()); // landed again
	}

	/** Puts the player at x, waits for the UP prompt over the gate in that slot, and presses UP. */
	static void upAtGate(int x, int slot) throws Exception {
		Object hud = Phone.get("main.Director", "gameScreen");
		field(actor(0), "xPos").set(actor(0), 0); // first to the left end, where no prompt shows: one prompt shows at a time
		// The prompt must clear first, so the dirty flag seen next belongs to the new position.
		for (int i = 0; i < 40 && field(hud, "numbersDirty").get(hud).equals(true); i++) {
			Phone.frames(1);
		}
		assertEquals(false, field(hud, "numbersDirty").get(hud));
		field(actor(0), "xPos").set(actor(0), x << 8);
		// Both conditions: the prompt shows and it is over this slot.
		for (int i = 0; i < 40 && !(field(hud, "numbersDirty").get(hud).equals(true) && field(hud, "numberMax").get(hud).equals(slot)); i++) {
			Phone.frames(1); // once the player stands (a landing is action 4)
		}
		assertEquals(true, field(hud, "numbersDirty").get(hud)); // the UP prompt…
		assertEquals(slot, field(hud, "numberMax").get(hud)); // …over the gate
		Phone.press(Phone.UP);
	}

	@Test
	public void c_theSecondGateLeadsToStage202AndItsGateBackArrivesAtTheSecondGate() throws Exception {
		// 194 is 4 px right of the gate at x 190.
		upAtGate(194, GATE_TO_202); // gate 1 (x 190): to stage 202, arriving at its gate 1
		Phone.waitState(2);
		Phone.toPlay();
		assertEquals(202, Phone.get("main.GameState", "stageId"));
		assertEquals(100, x()); // at stage 202's gate 1
		// 22 is the gate's slot in stage 202; GATE names stage 101's slot, which happens to match.
		upAtGate(100, 22); // back to stage 101, arriving at its gate 1
		Phone.waitState(2);
		confirmOpeningDialog();
		assertEquals(101, Phone.get("main.GameState", "stageId"));
		// Back at stage 101's gate 1, x 190.
		assertEquals(190, x());
		assertEquals(FLOOR, y());
	}

	@Test
	public void d_theGateLeadsToTheWorldMap() throws Exception {
		upAtGate(52, GATE); // at the gate (x 48), where walking left leads
		Phone.waitState(19);
	}

	@Test
	public void e_hitsLowerTheEnemysHpAndItsDeathAwardsSoulsAndGems() throws Exception {
		Phone.press(Phone.FIRE); // the world map: back into the forest, stage 101
		Phone.waitState(2);
		confirmOpeningDialog();
		// The game's static Random is swapped, and restored in finally so later tests draw random
		// values again.
		Field randomField = Phone.cls("app.core.RandomUtil").getDeclaredField("random");
		randomField.setAccessible(true);
		Object random = randomField.get(null);
		randomField.set(null, new Random() {
			public int nextInt() {
				// Only nextInt() is fixed; Random's other draws, such as nextInt(bound), use
				// next(bits) and stay random.
				return 20; // no counter-attack; a gem coin and one soul drop
			}
		});
		try {
			// the enemy stands at x 600 facing left; in play it is reached by walking right
			field(actor(0), "xPos").set(actor(0), 584 << 8);
			int gold = data("gold");
			int hp = hp();
			// At most 80 frames for the enemy's blow.
			for (int i = 0; i < 80 && hp() == hp; i++) {
				Phone.frames(1);
			}
			assertTrue("the enemy hits back", hp() < hp);

			Object enemy = actor(ENEMY);
			// The enemy starts with 5 health.
			assertEquals(5, Phone.number(enemy, "health"));
			int rank = data("rank"), exp = ((int[]) Phone.get("main.GameData", "exp"))[0];
			attack();
			assertTrue(Phone.number(enemy, "health") < 5);
			// At most 20 more attacks to bring its health to 0.
			for (int i = 0; i < 20 && Phone.number(enemy, "health") > 0; i++) {
				attack();
			}
			assertTrue(Phone.number(enemy, "health") <= 0);
			for (int i = 0; i < 100 && data("rank") == rank; i++) {
				Phone.frames(1);
			}
			assertTrue(((int[]) Phone.get("main.GameData", "exp"))[0] > exp);
			assertEquals(rank + 1, data("rank")); // a soul flew to the player
			display().keyPressed(Phone.RIGHT); // the gem coin dropped where the enemy fell
			for (int i = 0; i < 30 && data("gold") == gold; i++) {
				Phone.frames(1);
			}
			display().keyReleased(Phone.RIGHT);
			// The coin is worth 5 gems.
			assertEquals(gold + 5, data("gold"));
		} finally {
			randomField.set(null, random);
		}
	}

	@Test
	public void f_aHeavyHitShakesTheCamera() throws Exception {
		// 400 << 8 in fixed point, 400 px.
		field(actor(0), "xPos").set(actor(0), 400 << 8); // mid-stage, where the camera is free either way
		Phone.frames(20);
		// Taken after 20 frames, once the camera has settled.
		int rest = (Integer) Phone.get("main.GameState", "cameraX");
		Object hud = Phone.get("main.Director", "gameScreen");
		Method shake = hud.getClass().getDeclaredMethod("startShake", int.class, int.class);
		shake.setAccessible(true);
		shake.invoke(hud, 6, 8); // as a heavy hit calls it
		int moved = 0;
		for (int i = 0; i < 20; i++) {
			Phone.frames(1);
			moved = Math.max(moved, Math.abs((Integer) Phone.get("main.GameState", "cameraX") - rest));
		}
		// At least 4 px off rest at some frame.
		assertTrue("the camera shook", moved >= 4);
		assertEquals(0, Phone.get("main.GameState", "shakeX"));
		// Once the shake ends its offset is 0 and the camera is back at rest.
		assertEquals(rest, Phone.get("main.GameState", "cameraX"));
	}

	/** Runs a story of one record, as ScriptRunner.loadStory starts one read from /story_data. */
	static short[] story(int... record) throws Exception {
		// Eight shorts per op: the record's values first, op[6] the group size, op[7] its progress
		// (1 waiting, 99 done).
		short[] op = new short[8];
		for (int i = 0; i < record.length; i++) {
			op[i] = (short) record[i];
		}
		op[6] = 1; // a group of one
		// The position and list are set before scriptRunning, so the runner starts at this op.
		Phone.set("main.GameState", "scriptPos", 0);
		Phone.set("main.GameState", "scripts", new short[][] { op });
		Phone.set("main.GameState", "scriptRunning", true);
		return op;
	}

	@Test
	public void g_theKeyOpWaitsForItsKeyPressedAfterItStarts() throws Exception {
		// A key pressed before the op starts must not satisfy it.
		Phone.press(Phone.FIRE); // before the op starts
		short[] op = story(33, 7); // "Phím OK/Phím số 5"
		Phone.frames(5);
		assertEquals(1, op[7]); // waits
		Phone.press(Phone.LEFT); // another key
		Object hud = Phone.get("main.Director", "gameScreen");
		assertTrue(((String[]) field(hud, "messageQueue").get(hud))[0].startsWith("Sai phím điều khiển"));
		Phone.press(Phone.FIRE); // closes the message
		assertEquals(1, op[7]);
		Phone.press(Phone.FIRE);
		// 99: the op finished and the story stops.
		assertEquals(99, op[7]);
		assertEquals(false, Phone.get("main.GameState", "scriptRunning"));
		story(33, 0); // the story's unlock
		Phone.frames(2);
	}

	@Test
	public void h_theScrollOpReturnsToTheStateItNames() throws Exception {
		story(1, 0, 7); // scroll, then play (state 7)
		Phone.waitState(16);
		Phone.press(Phone.RSK); // "跳过"
		Phone.waitState(7);
	}

	@Test
	public void i_theNumbersOfSixteenHitsInARowAllFade() throws Exception {
		Object numbers = field(actor(0), "renderer").get(actor(0));
		for (int[] number : (int[][]) field(numbers, "effects").get(numbers)) {
			number[2] = 0; // fifteen hits' numbers, just shown
			number[5] = 1;
		}
		// Every slot still shows, so the next number must reuse one, and all must still fade
		// within 15 frames.
		field(numbers, "nextSlot").set(numbers, 15);
		Method add = numbers.getClass().getDeclaredMethod("addEffect", Phone.cls("main.Actor"), int.class, boolean.class);
		add.setAccessible(true);
		add.invoke(numbers, actor(0), 7, false); // the sixteenth comes round to the first, still showing
		Phone.frames(15);
		for (int[] number : (int[][]) field(numbers, "effects").get(numbers)) {
			assertEquals(0, number[5]);
		}
	}

	@Test
	public void j_aFinishedTransitionStaysFinished() throws Exception {
		Class<?> image = Phone.cls("javax.microedition.lcdui.Image");
		// A 320x240 offscreen image's Graphics, from the MIDlet's own Image class.
		Object g = image.getMethod("getGraphics").invoke(image.getMethod("createImage", int.class, int.class).invoke(null, 320, 240));
		Phone.call("app.core.ScreenTransition", "beginEffect");
		Phone.set("app.core.ScreenTransition", "frame", 1000); // past its last frame
		// False: the effect is finished.
		assertEquals(false, Phone.call("app.core.ScreenTransition", "stepEffect", g));
		assertEquals(false, Phone.call("app.core.ScreenTransition", "stepEffect", g)); // one more call does not start it over
	}

	/**
	 * The timeout ends the test if wrapping never gets past the long word.
	 */
	@Test(timeout = 20000)
	public void k_aWordWiderThanTheLineIsCutAlsoAfterANewline() throws Exception {
		Object font = Phone.get("app.core.TextStyle", "font");
		// 48 characters, wider than the 100 px line.
		String word = "Aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
		String[] lines = (String[]) Phone.call("app.core.TextPager", "wrapText", word, font, 100);
		assertTrue(lines.length > 1);
		// Cutting keeps every character: the lines join back into the word.
		assertEquals(word, String.join("", lines));
		lines = (String[]) Phone.call("app.core.TextPager", "wrapText", "Ab\n" + word, font, 100);
		assertEquals("Ab", lines[0]);
		// substring(2) drops "Ab"; the newline itself is in no line.
		assertEquals(word, String.join("", lines).substring(2));
	}

	@Test
	public void l_releasingTheActorsFreesTheirPoolSlotsAndKeepsTheLastActive() throws Exception {
		Phone.press(Phone.LSK); // the in-game menu: meanwhile no actor is taken from the pool
		Phone.waitState(9);
		Object[] actors = (Object[]) Phone.get("main.GameState", "actors");
		short[] owner = (short[]) Phone.get("main.GameState", "poolOwner");
		boolean[] used = (boolean[]) Phone.get("main.GameState", "poolUsed");
		int kept = -1, freed = -1;
		for (int slot = 0; slot < used.length; slot++) {
			// Owners of 1 or more skip the player's slot 0; the actor must still be present.
			if (used[slot] && owner[slot] >= 1 && actors[owner[slot]] != null) {
				if (kept < 0) {
					kept = slot;
				} else if (freed < 0) {
					freed = slot;
				}
			}
		}
		// The freed slot's owner differs from the slot index, so slot and actor numbers are not
		// confused.
		assertTrue("two actors taken from the pool", freed >= 0 && owner[freed] != freed);
		int keptActor = owner[kept], freedActor = owner[freed];
		// The kept actor is named as the last active one, and lastActorSlot is reset to 0 after
		// the release.
		Phone.set("main.GameState", "lastActorSlot", keptActor);
		Phone.call("main.ScrollCamera", "releaseInactiveSprites");
		Phone.set("main.GameState", "lastActorSlot", 0);
		assertTrue(actors[keptActor] != null && used[kept]);
		assertTrue(actors[freedActor] == null && !used[freed]);
		Phone.press(Phone.RSK);
		Phone.waitState(7);
	}
}
