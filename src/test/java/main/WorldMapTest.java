package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world map (state 19), the stage results (50) and the roll (51). Stage 101's opening story unlocks
 * location 1 (op 38); stage 201's boss (/s_date/script201.bin: kind 40, timed) runs s29.bin when it dies: op 34.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {
	static Object data(String field) throws Exception {
		return Phone.get("main.GameData", field);
	}

	static int rank(String rule) throws Exception {
		return (Integer) Phone.call("main.GameData", rule);
	}

	static Object director() throws Exception {
		return Phone.get("main.cMIDlet", "game");
	}

	/** Runs a Director instance method (startRoll, openWorldMap). */
	static void run(String method) throws Exception {
		// getDeclaredMethod sees only methods declared on that class itself; setAccessible lets
		// non-public ones run.
		Method m = director().getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(director());
	}

	static int[] reel() throws Exception {
		return (int[]) Phone.field(director(), "rollValues").get(director());
	}

	static int things() throws Exception {
		return ((Number) data("itemCount")).intValue() + ((Number) data("buffCount")).intValue() + ((Number) data("equipCount")).intValue();
	}

	/**
	 * Runs first, as the names fix the order: the later tests reuse the game this one boots and
	 * the state it leaves.
	 */
	@Test
	public void a_resultsRollAndWorldMapLeadIntoTheNextStage() throws Exception {
		Phone.boot();
		Phone.title(Phone.LSK);
		Phone.newGame();
		assertEquals(9, ((byte[]) data("stanceLevels"))[1]); // s101.bin, op 38: location 1 found
		// Positions carry 8 fraction bits: 52 << 8 = 13312 is x 52.
		Phone.field(Phone.actor(0), "xPos").set(Phone.actor(0), 52 << 8); // at the gate (x 48), where walking left leads
		Object hud = Phone.get("main.Director", "gameScreen");
		for (int i = 0; i < 40 && !(Boolean) Phone.field(hud, "numbersDirty").get(hud); i++) {
			Phone.frames(1); // the UP prompt shows once the player stands
		}
		Phone.press(Phone.UP);
		Phone.waitState(19);
		Phone.frames(10);
		assertEquals(0, ((byte[]) data("stanceLevels"))[1]); // it blinked, now open
		Phone.press(Phone.RIGHT);
		assertEquals(1, data("chapter"));
		Phone.press(Phone.FIRE);
		Phone.waitState(2);
		Phone.waitState(7);
		assertEquals(201, Phone.get("main.GameState", "stageId"));

		Object boss = Phone.actor(22);
		// Walks toward the boss until within 16 << 8, then attacks; 600 rounds bound the fight.
		for (int i = 0; i < 600 && Phone.number(boss, "health") > 0; i++) {
			int d = Phone.number(boss, "xPos") - Phone.number(Phone.actor(0), "xPos");
			if (Math.abs(d) > 16 << 8) {
				Phone.hold(d > 0 ? Phone.RIGHT : Phone.LEFT, 2);
			} else {
				Phone.press(Phone.FIRE);
			}
		}
		Phone.waitState(50); // the boss died, s29.bin: op 34
		// the timed boss set the counters to 0 as it came (-1 = not counted); its AI counted the time
		assertTrue((Long) data("clearTime") > 0);
		assertTrue((Integer) data("maxCombo") > 0);
		assertTrue((Integer) data("damageTaken") >= 0);
		// Read before FIRE: leaving the results sets clearTime to -1, as asserted below.
		int rank = rank("getStatRank");
		Phone.press(Phone.FIRE);
		Phone.waitState(51);
		assertEquals(rank, ((byte[][]) data("records"))[1][0]);
		assertEquals(1, ((byte[]) data("stanceCounts"))[1]); // "Bình thường" unlocked
		assertEquals(-1L, data("clearTime"));
		// 23 entries are 18 prizes plus 5 wrap entries, so 13 gem slots and 5 items.
		assertEquals(23, reel().length);

		int gold = (Integer) data("gold"), things = things();
		Phone.press(Phone.FIRE); // "Bắt đầu"
		Phone.frames(20);
		Phone.press(Phone.FIRE); // "Dừng lại"
		for (int i = 0; i < 200 && Phone.number(director(), "rollPhase") != 3; i++) {
			Phone.frames(1);
		}
		// Two wrap entries lead the reel, so the stopped prize is at 2 + rollIndex.
		int prize = reel()[2 + Phone.number(director(), "rollIndex")];
		// A negative entry is that many gems added to gold; any other is one item.
		if (prize < 0) {
			assertEquals("Đã nhận được:" + -prize + "Ngọc", Phone.get("main.Director", "lastText"));
			assertEquals(gold - prize, data("gold"));
		} else {
			assertEquals(things + 1, things());
		}
		for (int i = 0; i < 10 && Phone.state() == 51; i++) {
			Phone.press(Phone.FIRE); // shows the notice whole, then closes it
		}
		Phone.waitState(19);
		assertEquals(1, data("chapter"));

		assertEquals("Mỗi thử thách đều có 3 cấp độ từ dễ đến khó khác nhau.", ((String[]) Phone.field(hud, "messageQueue").get(hud))[0]);
		Phone.press(Phone.FIRE); // closes that tutorial hint, queued by the first clear
		Phone.press(Phone.FIRE); // cleared once: "Dễ dàng" / "Bình thường"
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitState(2);
		assertEquals(1, data("difficulty"));
		assertEquals(201, Phone.get("main.GameState", "stageId"));
		Phone.waitState(7);
		Phone.press(Phone.LSK); // the in-game menu: nothing counts the time there
		Phone.waitState(9);
	}

	@Test
	public void b_ranksOfTimeComboDamageAndTheirSum() throws Exception {
		// Each value sits on one side of a bound: time up to 1200 gives 2, up to 6000 gives 1.
		int[][] time = { { 1200, 2 }, { 1201, 1 }, { 6000, 1 }, { 6001, 0 } };
		for (int[] t : time) {
			Phone.set("main.GameData", "clearTime", (long) t[0]);
			assertEquals("time " + t[0], t[1], rank("getTimeRank"));
		}
		int[][] combo = { { 30, 2 }, { 29, 1 }, { 10, 1 }, { 9, 0 } };
		for (int[] c : combo) {
			Phone.set("main.GameData", "maxCombo", c[0]);
			assertEquals("combo " + c[0], c[1], rank("getComboRank"));
		}
		int hp = (Integer) Phone.call("main.GameData", "baseMaxHp", 0);
		// The damage bounds are a tenth and a half of baseMaxHp(0), in integer division.
		int[][] damage = { { hp / 10, 2 }, { hp / 10 + 1, 1 }, { hp / 2, 1 }, { hp / 2 + 1, 0 } };
		for (int[] d : damage) {
			Phone.set("main.GameData", "damageTaken", d[0]);
			assertEquals("damage " + d[0], d[1], rank("getHpRank"));
		}
		// time, combo, damage ranks -> the overall rank: a sum over 4 gives 2, over 2 gives 1
		int[][] sums = { { 1200, 30, 0, 2 }, { 1200, 10, 0, 2 }, { 1200, 9, 0, 1 }, { 1200, 9, hp / 2, 1 }, { 6000, 10, hp, 0 } };
		// These rank sums are 6, 5, 4, 3 and 2: 4 is not over 4, so it gives 1, and 2 gives 0.
		for (int[] s : sums) {
			Phone.set("main.GameData", "clearTime", (long) s[0]);
			Phone.set("main.GameData", "maxCombo", s[1]);
			Phone.set("main.GameData", "damageTaken", s[2]);
			assertEquals(Arrays.toString(s), s[3], rank("getStatRank"));
		}
	}

	@Test
	public void c_theReelHoldsGemsByLocationDifficultyAndRankAndItemsAtTopRanks() throws Exception {
		byte[][] records = (byte[][]) data("records");
		// location, difficulty, rank: the gems (8, then 5 worth ten times), then the items the reel holds
		int[][] cases = { { 1, 0, 0, -50, 0, 0, 0, 0, 0 }, { 2, 1, 0, -200 }, { 2, 1, 1, -400, 5, 5, 5, 5, 5 },
				{ 4, 2, 2, -1800, 3, 3, 3, 3, 3, 21, 21 } };
		for (int[] c : cases) {
			Phone.set("main.GameData", "chapter", c[0]);
			Phone.set("main.GameData", "difficulty", c[1]);
			records[c[0]][c[1]] = (byte) c[2];
			run("startRoll");
			Phone.set("main.GameState", "state", 9);
			// 13 gem slots plus the listed items: 18 for the third case, so 23 entries with the
			// wrap.
			int n = 13 + c.length - 4;
			int[] expected = new int[n];
			Arrays.fill(expected, 0, 8, c[3]);
			Arrays.fill(expected, 8, 13, c[3] * 10);
			System.arraycopy(c, 4, expected, 13, n - 13);
			int[] reel = reel();
			assertEquals(n + 5, reel.length);
			// Both sides are sorted, so only the prizes are compared, not their order on the reel.
			int[] prizes = Arrays.copyOfRange(reel, 2, n + 2);
			Arrays.sort(prizes);
			Arrays.sort(expected);
			assertArrayEquals(Arrays.toString(c), expected, prizes);
			// the reel wraps round: two entries before its start, three after its end
			assertArrayEquals(new int[] { reel[n], reel[n + 1] }, Arrays.copyOfRange(reel, 0, 2));
			assertArrayEquals(Arrays.copyOfRange(reel, 2, 5), Arrays.copyOfRange(reel, n + 2, n + 5));
		}
	}

	@Test
	public void d_eachClearUnlocksTheNextDifficultyUpToCrazy() throws Exception {
		byte[] counts = (byte[]) data("stanceCounts");
		Phone.set("main.GameData", "chapter", 1);
		counts[1] = 1;
		int[][] clears = { { 0, 1 }, { 1, 2 }, { 1, 2 }, { 2, 3 }, { 2, 3 } }; // difficulty cleared, then unlocked
		for (int[] c : clears) {
			Phone.set("main.GameData", "difficulty", c[0]);
			Phone.call("main.GameData", "setRecordValue", c[1] - 1); // the rank, kept per difficulty
			// Clearing difficulty d unlocks d + 1 only; a repeat leaves the count, which stops at
			// 3.
			assertEquals(Arrays.toString(c), c[1], counts[1]);
			assertEquals(c[1] - 1, ((byte[][]) data("records"))[1][c[0]]);
		}

		run("openWorldMap");
		Phone.waitState(19);
		Phone.press(Phone.RIGHT); // location 2: still hidden, OK does nothing
		Phone.press(Phone.FIRE);
		assertEquals(19, Phone.state());
		assertEquals(false, Phone.field(director(), "stageMenuOpen").get(director()));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE); // "Dễ dàng" / "Bình thường" / "Điên rồ"
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LSK);
		Phone.waitState(2);
		assertEquals(2, data("difficulty"));
		assertEquals(201, Phone.get("main.GameState", "stageId"));
	}

	@Test
	public void e_theShuffleMovesTheEntriesFromItsOffsetAndNoneBefore() throws Exception {
		boolean moved = false;
		for (int i = 0; i < 12; i++) { // the 1 stays first a third of the time
			int[] values = { 9, 1, 2, 3 };
			Phone.call("app.core.RandomUtil", "reservoirSample", values, 1, 3);
			assertEquals(9, values[0]);
			moved |= values[1] != 1;
			// Sorting indices 1 to 3 back to 1, 2, 3 shows the entries were only reordered, none
			// lost or doubled.
			Arrays.sort(values, 1, 4);
			assertArrayEquals(new int[] { 9, 1, 2, 3 }, values);
		}
		// All 12 runs leaving the 1 in place has chance (1/3)^12, 1 in 531441.
		assertTrue("the entry at the offset is shuffled too", moved);
	}
}
