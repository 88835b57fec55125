/*
 * Holds the whole persistent game state as static fields: one hero's level, HP, MP, experience,
 * skills, equipment, three inventory lists, gold, morale, progress and rating records, and
 * tutorial flags. Derived stats are never stored; getMaxHp, getAttack and the other getters
 * rebuild them on each call from a level formula, the bonuses of the four equipped item ids looked
 * up in itemTable, and the permanent statBonus row. Inventory lists store (id, count) pairs of
 * shorts, with -1 marking empty pairs and a separate counter per list. resetGame must run before
 * play so every sentinel is in place, and saveGame and loadGame write and read one record per slot
 * field by field in the same order.
 */
package main;

import app.core.RandomUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

public final class GameData {
    /**
     * Set to 4 by resetGame and carried through save and load; no method here reads it.
     */
    static int phase = 0;
    
    /**
     * Seven shorts per skill, read by skillStat as skillTable[id * 7 + column]; column 0 is used
     * as the MP cost and column 3 as magic per skill level. For example, skill 1 column 0 is index
     * 7, which holds 10.
     */
    private static final short skillTable[] = {
        15, 0, 0, 200, 0, 0, 0,  10, 0, 0, 300,  0, 0, 0
    };
    /**
     * Each row holds up to two skills as (id, level, progress) triples, because six shorts divided
     * by three gives two; addSkill, getSkillProgress and addSkillProgress only touch row 0.
     */
    private static short skillSlots[][] = new short[3][6];
    /**
     * Number of triples already written into the matching skillSlots row; addSkill uses it to find
     * where the next triple starts.
     */
    private static byte skillCount[] = new byte[3];
    private static int rank;
    /**
     * Three lists of 50 (id, count) pairs, with id at 2*n and count at 2*n+1. List 0 gets one pair
     * per piece through addInventoryItem, list 1 stacks counts through addBuff, and list 2 stacks
     * counts through addEquip; empty pairs hold -1.
     */
    private static short inventory[][] = new short[3][100];
    /**
     * Used pairs in inventory list 0; buffCount and equipCount below do the same for lists 1 and
     * 2, and every add and remove updates the matching counter.
     */
    private static short itemCount;
    private static short buffCount;
    private static short equipCount;
    static int gold;
    public static boolean paused = false;
    
    /**
     * Picked by describeItem with index getElement(id) - 1, so an element value of 1 selects the
     * first name.
     */
    private static String heroNames[] = {
        "\u82e5\u5bd2", "\u83ab\u513f", "\u96ea\u83b9"
    };
    /**
     * Filled by loadGame with the position saveGame took from GameState.actors[0]; resetGame sets
     * them to 0.
     */
    static int savedX;
    static int savedY;
    static boolean enabled;
    /**
     * hasted doubles the level-based part of attack, magic and defense. defending makes
     * rollMultiplier return 2. powerMode fixes attack at 9999 and the multiplier at 1.
     */
    private static boolean hasted;
    private static boolean defending;
    private static boolean powerMode;
    /**
     * Kept between 0 and 50: raiseMorale caps it at 50.
     */
    private static int morale;
    private static int hp[] = new int[3];
    private static int mp[] = new int[3];
    private static int exp[] = new int[3];
    private static int charLevel[] = new int[3];
    /**
     * Reserve pools. takeDamage and useSkill draw on them to top the current value back up to its
     * maximum once it falls to half or below.
     */
    private static int reserveHp[] = new int[3];
    private static int reserveMp[] = new int[3];
    /**
     * Permanent bonuses per character in the column order max HP, max MP, attack, defense, crit,
     * agility, magic; useItem adds to them and the stat getters add them last.
     */
    private static int statBonus[][] = new int[3][7];
    /**
     * Four equipment slots per character holding item ids, -1 when empty; the bonus getters return
     * 0 for -1, so empty slots add nothing.
     */
    static int equipped[][] = new int[3][4];
    
    /**
     * Eleven shorts per item, read as itemTable[id * 11 + column]: columns 0 to 6 are the HP, MP,
     * attack, defense, crit, agility and magic bonuses, 7 the price, 8 the flag bits, and 10 holds
     * element * 100 + required level.
     */
    private static final short itemTable[] = {
        0, 0, 150, 0, 2, 0, 0, 500, 132, 0, 0, 0, 0, 300, 0, 4, 0, 0, 900, 136, 0, 0, 0, 0, 600, 0, 8, 0, 0, 1800, 136, 1, 0, 0, 0, 1200, 0, 16, 0, 0, 3600, 136, 2, 0,
        0, 0, 2400, 0, 32, 0, 0, 7200, 136, 3, 0, 0, 10, 0, 0, 0, 0, 150, 500, 260, 0, 0, 0, 20, 0, 0, 0, 0, 300, 900, 264, 4, 0, 0, 40, 0, 0, 0, 0, 600, 1800, 264, 5, 0,
        0, 80, 0, 0, 0, 0, 1200, 3600, 264, 6, 0, 0, 160, 0, 0, 0, 0, 2400, 7200, 264, 7, 0, 200, 0, 0, 10, 0, 0, 0, 500, 516, 0, 0, 400, 0, 0, 20, 0, 0, 0, 900, 520, 8,
        0, 800, 0, 0, 40, 0, 0, 0, 1800, 520, 9, 0, 1600, 0, 0, 80, 0, 0, 0, 3600, 520, 10, 0, 3200, 0, 0, 160, 0, 0, 0, 7200, 520, 11, 0, 0, 0, 7200, 0, 0, 0, 0, 21600,
        1032, 12, 0, 0, 0, 0, 0, 96, 0, 0, 21600, 1024, 13, 0, 0, 0, 0, 0, 0, 0, 7200, 21600, 1032, 14, 0, 0, 480, 0, 0, 0, 0, 0, 21600, 1024, 15, 0, 0, 0, 0, 480, 0, 0,
        0, 21600, 1032, 16, 0, 9600, 0, 0, 0, 0, 0, 0, 21600, 1024, 17, 0, 0, 0, 0, 0, 0, 0, 0, 15000, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15000, 66, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 15000, 66, 0, 0, 300, 0, 0, 0, 0, 0, 0, 100, 22, 0, 0, 0, 50, 0, 0, 0, 0, 0, 100, 22, 0, 0
    };
    /**
     * Each value packs an ingredient as id * 1000 + count. For example, 4001 means one of item 4,
     * and 2 means two of item 0. The row order matches recipeCosts and recipeResults.
     */
    private static final int recipes[][] = {
        {
            2
        }, {
            1002
        }, {
            2002
        }, {
            3002
        }, {
            5002
        }, {
            6002
        }, {
            7002
        }, {
            8002
        }, {
            10002
        }, {
            11002
        }, {
            12002
        }, {
            13002
        }, {
            4001, 21001
        }, {
            9001, 22001
        }, {
            14001, 23001
        }
    };
    /**
     * Gold cost of each recipe, at the same index as recipes.
     */
    private static final int recipeCosts[] = {
        50, 200, 800, 3200, 50, 200, 800, 3200, 50, 200, 800, 3200, 12800, 12800, 12800
    };
    /**
     * Candidate products of each recipe; craftRecipe picks one of them at random, so single-entry
     * rows always give the same item.
     */
    private static final int recipeResults[][] = {
        {
            1
        }, {
            2
        }, {
            3
        }, {
            4
        }, {
            6
        }, {
            7
        }, {
            8
        }, {
            9
        }, {
            11
        }, {
            12
        }, {
            13
        }, {
            14
        }, {
            15, 16
        }, {
            17, 18
        }, {
            19, 20
        }
    };
    /**
     * One-shot tutorial flags. resetGame sets all of them to 1, and each check that shows a hint
     * increments its flag, so the hint is queued only once.
     */
    static byte hintFlags[] = new byte[38];
    /**
     * Per difficulty, a list of encoded ids built by markSeen. seenCounts holds how many are used,
     * with room for 33 each.
     */
    private static int seenIds[][] = new int[3][33];
    private static int seenCounts[] = new int[3];
    
    /**
     * Indexed by region * 27 + area * 3 + mode, computed by markCleared and isCleared.
     */
    private static boolean clearedFlags[] = new boolean[210];
    
    static int selectedSlot = -1;
    private static byte newSymbol2[] = new byte[26];
    /**
     * Together with difficulty, selects the cell of records and stanceCounts that setRecordValue
     * and getRecordValue use.
     */
    static int chapter;
    static int lastMap;
    static int lastDoor;
    static int difficulty;
    /**
     * resetGame fills every entry with 10, and saveGame and loadGame carry it as seven bytes.
     */
    static byte stanceLevels[] = new byte[7];
    
    /**
     * Per chapter, advanced by setRecordValue up to 3 and saved alongside that chapter's three
     * records bytes.
     */
    static byte stanceCounts[] = new byte[7];
    static byte records[][] = new byte[7][3];
    /**
     * resetGame sets these three to -1; getTimeRank, getComboRank and getHpRank turn them into 0
     * to 2 point ratings.
     */
    static long clearTime;
    static int maxCombo;
    static int damageTaken;
    /**
     * killCounter counts kills up to 50, then wraps to 0 and adds one to killBatches.
     */
    private static int killBatches;
    private static int killCounter;
    /**
     * The slot number is appended to this prefix, so each save slot gets its own record store.
     */
    static String storeName = "TigerHero_QQ";
    /**
     * Per-slot summaries for a slot menu, filled by saveGame and by loadSlotInfo without loading
     * the full game.
     */
    static boolean[] slotUsed = {
        false, false, false
    };
    static int[] slotMonth = new int[3];
    static int[] slotDay = new int[3];
    static int[] slotHour = new int[3];
    static int[] slotMinute = new int[3];
    static int[] slotChapter = new int[3];

    /**
     * Puts every field back to new-game values. The order matters at the end: levels, equipment
     * and statBonus must be reset before the heal and restoreMp calls, because both clamp to
     * maxima built from them.
     */
    static void resetGame(boolean flag) {
        gold = 0;
        savedX = 0;
        savedY = 0;
        rank = 0;
        hasted = false;
        defending = false;
        powerMode = false;
        clearTime = -1L;
        maxCombo = -1;
        damageTaken = -1;
        killBatches = 0;
        killCounter = 0;
        morale = 0;
        phase = 4;
        fillInts(hp, 0);
        fillInts(mp, 0);
        fillInts(exp, 0);
        fillInts(reserveHp, 0);
        fillInts(reserveMp, 0);
        fillInts(statBonus[0], 0);
        fillInts(statBonus[1], 0);
        fillInts(statBonus[2], 0);
        // -1 marks an empty equipment slot; the bonus getters treat any negative id as
        // contributing 0.
        fillInts(equipped[0], -1);
        fillInts(equipped[1], -1);
        fillInts(equipped[2], -1);
        fillShorts(skillSlots[0], (short)-1);
        fillShorts(skillSlots[1], (short)-1);
        fillShorts(skillSlots[2], (short)-1);
        fillBytes(skillCount, (byte)0);
        fillShorts(inventory[0], (short)-1);
        itemCount = 0;
        fillShorts(inventory[1], (short)-1);
        buffCount = 0;
        fillShorts(inventory[2], (short)-1);
        equipCount = 0;
        // Every stance level starts at 10 and every chapter's count and record bytes at 0.
        fillBytes(stanceLevels, (byte)10);
        fillBytes(stanceCounts, (byte)0);
        for(int i = 0; i < records.length; i++)
        {
            fillBytes(records[i], (byte)0);
        }

        chapter = 0;
        difficulty = 0;
        lastDoor = -1;
        lastMap = -1;
        // 1 marks each tutorial hint as not yet shown.
        fillBytes(hintFlags, (byte)1);
        fillInts(seenIds[0], -1);
        fillInts(seenIds[1], -1);
        fillInts(seenIds[2], -1);
        fillInts(seenCounts, 0);
        for(int i = 0; i < clearedFlags.length; i++)
            clearedFlags[i] = false;

        fillBytes(newSymbol2, (byte)0);
        selectedSlot = -1;
        // Level 1 gives base max HP 5 * 1 + 505 = 510 and max MP 1 + 101 = 102, the values the two
        // fills below reach.
        fillInts(charLevel, 1);
        // Gives the hero skills 0 and 1 in the first two triples, each at level 1 with no
        // progress.
        addSkill(0, (short)0);
        addSkill(0, (short)1);
        // HP was zeroed above, so healing by the maximum sets it exactly to the maximum, 510 at
        // level 1.
        heal(0, getMaxHp(0));
        restoreMp(0, getMaxMp(0));
    }

    static void fillInts(int values[], int val) {
        for(int i = 0; i < values.length; i++)
            values[i] = val;

    }

    private static void fillShorts(short values[], short val) {
        for(int i = 0; i < values.length; i++)
            values[i] = -1;

    }

    private static void fillBytes(byte values[], byte val) {
        for(int i = 0; i < values.length; i++)
            values[i] = val;

    }

    static void fillStrings(String values[], String val) {
        for(int i = 0; i < values.length; i++)
            values[i] = null;

    }

    /**
     * Returns one column of a skill's row; a negative id, such as an empty slot's -1, yields 0, so
     * an empty slot costs no MP.
     */
    private static int skillStat(int slot, int idx) {
        if(slot < 0)
            return 0;
        return skillTable[slot * 7 + idx];
    }

    /**
     * True when character 0's current MP covers column 0 of the skill in the given slot.
     */
    static boolean canAffordSkill(int charIdx, int slot) {
        int slotId = getSkillId(0, slot);
        return mp[0] >= skillStat(slotId, 0);
    }

    /**
     * Does nothing if MP is short. Otherwise it pays the cost and, if MP is now at or below half
     * of max and the reserve is not empty, refills toward max from the reserve. For example, with
     * max 102 and MP 40 after paying, 62 is missing: a reserve of 100 refills all 62 and keeps 38,
     * while a reserve of 30 adds 30 and is emptied.
     */
    static void useSkill(int charIdx, int slot) {
        int skillId = getSkillId(0, slot);
        int mpCost = skillStat(skillId, 0);
        if(mp[0] >= mpCost)
        {
            mp[0] -= mpCost;
            // refill from the MP reserve once MP drops to half
            if(mp[0] <= getMaxMp(0) / 2 && reserveMp[0] > 0)
            {
                int missing = getMaxMp(0) - mp[0];
                if(reserveMp[0] >= missing)
                {
                    restoreMp(0, missing);
                    reserveMp[0] -= missing;
                    return;
                }
                restoreMp(0, reserveMp[0]);
                reserveMp[0] = 0;
            }
        }
    }

    /**
     * Appends a triple (id, level 1, progress 0) at skillCount * 3 in row 0. The row has room for
     * two triples, so a third call indexes past its end and throws ArrayIndexOutOfBoundsException.
     */
    private static void addSkill(int idx, short id) {
        skillSlots[0][skillCount[0] * 3] = id;
        skillSlots[0][skillCount[0] * 3 + 1] = 1;
        skillSlots[0][skillCount[0] * 3 + 2] = 0;
        skillCount[0]++;
    }

    /**
     * A skill's id is the first short of its triple, at slot * 3; a negative character index
     * returns -1.
     */
    private static short getSkillId(int idx, int slot) {
        if(idx < 0)
            return -1;
        return skillSlots[idx][slot * 3];
    }

    static short getSkillLevel(int idx, int slot) {
        if(idx < 0)
            return -1;
        return skillSlots[idx][slot * 3 + 1];
    }

    static short getSkillProgress(int idx, int slot) {
        return skillSlots[0][slot * 3 + 2];
    }

    /**
     * Adds one step of progress. When progress reaches the threshold, level * 15, it restarts at 0
     * and the level rises. Once the level reaches 10 it is held at 10 and progress is set to the
     * threshold, so the bar shows full. For example, level 9 with progress 134 becomes 135, meets
     * 135, and moves to level 10 with progress 150.
     */
    static void addSkillProgress(int idx, int slot, int amount) {
        skillSlots[0][slot * 3 + 2]++;
        if(skillSlots[0][slot * 3 + 2] >= getSkillMaxProgress(0, slot))
        {
            skillSlots[0][slot * 3 + 2] = 0;
            skillSlots[0][slot * 3 + 1]++;
            if(skillSlots[0][slot * 3 + 1] >= 10)
            {
                skillSlots[0][slot * 3 + 2] = getSkillMaxProgress(0, slot);
                skillSlots[0][slot * 3 + 1] = 10;
            }
        }
    }

    /**
     * Two lines: the skill's MP cost from column 0 and its current magic from getSkillMagic.
     */
    static String describeSkill(int idx, int slot) {
        StringBuffer sb = new StringBuffer();
        sb.append("Ti\u00eau t\u1ed1n MP:".concat(String.valueOf(skillStat(getSkillId(0, slot), 0))));
        sb.append("\n");
        sb.append("Ti\u00eau t\u1ed1n MAG:".concat(String.valueOf(getSkillMagic(0, slot))));
        return sb.toString();
    }

    /**
     * Column 3 of the skill row times the skill's level; skill 0, whose column 3 holds 200, gives
     * 600 at level 3.
     */
    static int getSkillMagic(int idx, int slot) {
        short id = getSkillId(idx, slot);
        int base = skillStat(id, 3);
        int level = getSkillLevel(idx, slot);
        return base * level;
    }

    static int getRank() {
        return rank;
    }

    /**
     * resetGame leaves rank at 0; rankDown and canRankDown never let it fall below 1 once it is
     * higher.
     */
    static void rankUp(int idx) {
        rank++;
    }

    static void rankDown(int idx) {
        if(rank > 1)
            rank--;
    }

    static boolean canRankDown(int idx) {
        if(rank > 1)
            return true;
        return false;
    }

    /**
     * (level + 1) * 15 - 15 reduces to level * 15, so level 1 needs 15 steps and level 9 needs
     * 135.
     */
    static short getSkillMaxProgress(int idx, int slot) {
        return (short)((getSkillLevel(idx, slot) + 1) * 15 - 15);
    }

    /**
     * A pair's id sits at slot << 1 and its count one short after; a negative slot returns -1
     * instead of indexing.
     */
    static short getEntryId(int idx, int slot) {
        if(slot < 0)
            return -1;
        return inventory[idx][slot << 1];
    }

    static short getEntryCount(int idx, int slot) {
        if(slot < 0)
            return -1;
        return inventory[idx][(slot << 1) + 1];
    }

    static int getItemCount() {
        return itemCount;
    }

    static int getBuffCount() {
        return buffCount;
    }

    static int getEquipCount() {
        return equipCount;
    }

    /**
     * Parsed as ((itemCount + 1) << 1) >= 100, so list 0 takes at most 49 pieces. That leaves at
     * least one -1 pair after the last entry, which the removal loops copy down when they shift
     * entries left. Each piece gets its own pair with count 1.
     */
    private static void addInventoryItem(int id) {
        if(itemCount + 1 << 1 >= inventory[0].length)
            return;
        inventory[0][itemCount << 1] = (short)id;
        inventory[0][(itemCount << 1) + 1] = 1;
        itemCount++;
    }

    /**
     * Linear search of list 1; returns the stacked count, or 0 when the id is absent.
     */
    private static int getBuffValue(int id) {
        for(int i = 0; i < buffCount; i++)
            if(inventory[1][i << 1] == id)
                return inventory[1][(i << 1) + 1];

        return 0;
    }

    /**
     * Adds to an existing stack when the id is already present. Otherwise it appends a new pair if
     * there is room and silently drops the amount when the list is full. Only a new pair for id 24
     * or 25 can queue its tutorial hint, and then only once each, guarded by its hintFlags entry.
     */
    private static void addBuff(int id, int amount) {
        for(int i = 0; i < buffCount; i++)
        {
            if(inventory[1][i << 1] != id)
                continue;
            inventory[1][(i << 1) + 1] += amount;
            return;
        }

        if(buffCount + 1 << 1 >= inventory[1].length)
            return;
        inventory[1][buffCount << 1] = (short)id;
        inventory[1][(buffCount << 1) + 1] = (short)amount;
        buffCount++;
        if(id == 24 && hintFlags[33] == 1)
        {
            hintFlags[33]++;
            Director.gameScreen.enqueueMessage(GameText.tutorialHints[19]);
        } else
        if(id == 25 && hintFlags[34] == 1)
        {
            hintFlags[34]++;
            Director.gameScreen.enqueueMessage(GameText.tutorialHints[20]);
        }
    }

    /**
     * Acts only on the first pair with the id. A negative amount empties the stack. When the count
     * lands on 0, the later pairs are shifted down one place, the old last pair is set to -1, the
     * counter drops, and the screen's scroll is reset because the rows moved.
     */
    private static void removeBuff(int id, int amount) {
        for(int i = 0; i < buffCount; i++)
        {
            if(getEntryId(1, i) != id)
                continue;
            if(amount < 0)
                inventory[1][(i << 1) + 1] = 0;
            else
                inventory[1][(i << 1) + 1] -= amount;
            if(getEntryCount(1, i) == 0)
            {
                for(int j = i; j < buffCount; j++)
                {
                    inventory[1][j << 1] = inventory[1][j + 1 << 1];
                    inventory[1][(j << 1) + 1] = inventory[1][(j + 1 << 1) + 1];
                }

                inventory[1][buffCount << 1] = -1;
                inventory[1][(buffCount << 1) + 1] = -1;
                buffCount--;
                Director.gameScreen.resetScroll();
            }
            return;
        }

    }

    /**
     * Parameter j is the item id; i is not read. The item is used only when the hero is alive and
     * list 1 holds at least one. Flag bit 0x20 turns a positive HP or MP value into a permanent
     * max bonus instead of a one-off restore, and positive attack, defense, crit, agility and
     * magic values always go into statBonus permanently. One unit is consumed and true is
     * returned; otherwise nothing changes and false is returned.
     */
    static boolean useItem(int i, int j) {
        int k = 0;
        if(getHp(0) > 0 && getBuffValue(j) > 0)
        {
            int val;
            if(getHpBonus(j) > 0)
            {
                if((getItemFlags(j) & 0x20) != 0)
                {
                    statBonus[0][0] += val = getHpBonus(j);
                } else
                {
                    heal(0, val = getHpBonus(j));
                }
            }
            if(getHpBonus(j) < 0)
                heal(0, getMaxHp(0) * (val = getHpBonus(j)) / 100);
            if(getMpBonus(j) > 0)
            {
                if((getItemFlags(j) & 0x20) != 0)
                {
                    statBonus[0][1] += val = getMpBonus(j);
                } else
                {
                    restoreMp(0, val = getMpBonus(j));
                }
            }
            if(getMpBonus(j) < 0)
                restoreMp(0, getMaxMp(0) * (val = getMpBonus(j)) / 100);
            if(getAttBonus(j) > 0)
                statBonus[0][2] += val = getAttBonus(j);
            if(getDefBonus(j) > 0)
                statBonus[0][3] += val = getDefBonus(j);
            if(getCritBonus(j) > 0)
                statBonus[0][4] += val = getCritBonus(j);
            if(getAgiBonus(j) > 0)
                statBonus[0][5] += k = getAgiBonus(j);
            if(getMagBonus(j) > 0)
                statBonus[0][6] += k = getMagBonus(j);
            removeBuff((short)j, 1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Same lookup as getBuffValue, on list 2.
     */
    private static int getEquipValue(int id) {
        for(int i = 0; i < equipCount; i++)
            if(inventory[2][i << 1] == id)
                return inventory[2][(i << 1) + 1];

        return 0;
    }

    /**
     * Same stacking and append rules as addBuff, on list 2, with no tutorial hints.
     */
    private static void addEquip(int id, int amount) {
        for(int i = 0; i < equipCount; i++)
        {
            if(inventory[2][i << 1] != id)
                continue;
            inventory[2][(i << 1) + 1] += amount;
            return;
        }

        if(equipCount + 1 << 1 >= inventory[2].length)
            return;
        inventory[2][equipCount << 1] = (short)id;
        inventory[2][(equipCount << 1) + 1] = (short)amount;
        equipCount++;
    }

    /**
     * Picks the list from the item's flag bits, tested in the order 0x10, 0x40, 0x780. List 0
     * stores one pair per piece, so its count is the number of matching pairs, not a stored count.
     * An id with none of these bits gives 0.
     */
    static int countItem(int id) {
        if(isResourceItem(id))
            return getBuffValue(id);
        if(isStuffItem(id))
            return getEquipValue(id);
        if(isEquipItem(id))
        {
            int count = 0;
            for(int i = 0; i < itemCount; i++)
                if(inventory[0][i << 1] == id)
                    count++;
            return count;
        } else
        {
            return 0;
        }
    }

    /**
     * Routes by the same flag test as countItem. List 0 gets numNeed separate pieces, each added
     * only while the list has room, and an id with none of the bits is ignored.
     */
    static void addItemOfId(int id, int numNeed) {
        if(isResourceItem(id))
            addBuff(id, numNeed);
        else
        if(isStuffItem(id))
            addEquip(id, numNeed);
        else
        if(isEquipItem(id))
        {
            for(int i = 0; i < numNeed; i++)
                addInventoryItem(id);

        }
    }

    /**
     * Mirrors addItemOfId: a list 1 id goes to removeBuff, and a list 2 id is handled like
     * removeBuff on list 2 but without the scroll reset. For a list 0 id, each pass of the outer
     * loop deletes the first pair holding the id, shifting the rest down.
     */
    static void removeItemOfId(int id, int numNeed, int removeAll)

    {
        if(isResourceItem(id))
            removeBuff(id, numNeed);
        else
        if(isStuffItem(id))
        {
            int i = numNeed;
            int j = id;
            for(int l = 0; l < equipCount; l++)
            {
                if(inventory[2][l << 1] != j)
                    continue;
                if(i < 0)
                    inventory[2][(l << 1) + 1] = 0;
                else
                    inventory[2][(l << 1) + 1] -= i;
                if(inventory[2][(l << 1) + 1] == 0)
                {
                    for(int i1 = l; i1 < equipCount; i1++)
                    {
                        inventory[2][i1 << 1] = inventory[2][i1 + 1 << 1];
                        inventory[2][(i1 << 1) + 1] = inventory[2][(i1 + 1 << 1) + 1];
                    }

                    inventory[2][equipCount << 1] = -1;
                    inventory[2][(equipCount << 1) + 1] = -1;
                    equipCount--;
                }
                return;
            }

        } else
        if(isEquipItem(id))
        {
            for(int j = 0; j < numNeed; j++)
            {
                int k1 = -1;
                int l1 = id;
                int j2 = 0;
                do
                {
                    if(j2 >= itemCount)
                        break;
                    if(inventory[0][j2 << 1] != l1)
                    {
                        j2++;
                    } else
                    {
                        if(k1 >= 0 && j2 != k1)
                            break;
                        inventory[0][(j2 << 1) + 1] = 0;
                        if(inventory[0][(j2 << 1) + 1] == 0)
                        {
                            for(int k2 = j2; k2 < itemCount; k2++)
                            {
                                inventory[0][k2 << 1] = inventory[0][k2 + 1 << 1];
                                inventory[0][(k2 << 1) + 1] = inventory[0][(k2 + 1 << 1) + 1];
                            }

                            inventory[0][itemCount << 1] = -1;
                            inventory[0][(itemCount << 1) + 1] = -1;
                            itemCount--;
                        }
                        break;
                    }
                } while(true);
            }

        }
    }

    /**
     * No lower bound is kept here; craftRecipe checks hasGold before it calls spendGold.
     */
    static void addGold(int amount) {
        gold += amount;
    }

    static void spendGold(int amount) {
        gold -= amount;
    }

    static boolean hasGold(int amount) {
        if(gold >= amount)
            return true;
        return false;
    }

    static int getMorale() {
        return morale;
    }

    static void setMorale(int value) {
        morale = value;
    }

    /**
     * The result is capped at 50, which isMoraleMax tests for.
     */
    static void raiseMorale(int amount) {
        morale += amount;
        if(morale > 50)
            morale = 50;
    }

    static void lowerMorale(int amount) {
        if(morale >= 1)
            morale--;
    }

    static boolean isMoraleMax(int idx) {

        if(morale >= 50)
            return true;

        return false;
    }

    static void setHasted(boolean hasted) {
        GameData.hasted = hasted;
    }

    static boolean isHasted() {
        return hasted;
    }

    static void setDefending(boolean defending) {
        GameData.defending = defending;
    }

    static boolean isDefending() {
        return defending;
    }

    /**
     * Turning the mode on queues its tutorial hint once, guarded by hintFlags[36], and clears
     * defending.
     */
    static void setPowerMode(boolean powerMode) {

        GameData.powerMode = powerMode;
        if(powerMode)
        {
            if(hintFlags[36] == 1)
            {
                Director.gameScreen.enqueueMessage(GameText.tutorialHints[22]);
                hintFlags[36]++;
            }
            defending = false;
        }
    }

    static boolean isPowerMode() {

        return powerMode;
    }

    /**
     * Only items whose element is 0 or 1, and whose level requirement the hero meets, can be
     * equipped; otherwise false is returned and nothing changes. The piece already in the slot
     * goes back to list 0 through addItemOfId, which appends at the end, so entryIdx still points
     * at the chosen piece when it is removed by shifting the later pairs left.
     */
    static boolean equipItem(int equipSlot, int entryIdx) {
        short newId = getEntryId(0, entryIdx);
        if(getElement(newId) != 1 && getElement(newId) != 0) {
            return false;
        }
        int levelReq = getLevelReq(newId);
        int playerLevel = getLevel(0);

        // Player level too low
        if (playerLevel < levelReq) {
            return false;
        }

        int i = entryIdx;
        int j = equipSlot;
        short k = getEntryId(0, i);
        if(equipped[0][j] >= 0)
        {
            addItemOfId(equipped[0][j], 1);
            equipped[0][j] = -1;
        }
        equipped[0][j] = k;
        for(int i1 = i; i1 < itemCount; i1++)
        {
            inventory[0][i1 << 1] = inventory[0][i1 + 1 << 1];
            inventory[0][(i1 << 1) + 1] = inventory[0][(i1 + 1 << 1) + 1];
        }

        inventory[0][itemCount << 1] = -1;
        inventory[0][(itemCount << 1) + 1] = -1;
        itemCount--;
        return true;
    }

    /**
     * Clamps the stored HP to the current maximum before returning it, since the maximum can drop
     * when equipment or bonuses change.
     */
    static int getHp(int idx) {
        if(hp[idx] > getMaxHp(idx))
            hp[idx] = getMaxHp(idx);
        return hp[idx];
    }

    static int getLevel(int idx) {
        return charLevel[0];
    }

    /**
     * Adds and then clamps to getMaxHp; nothing is clamped from below here.
     */
    static void heal(int idx, int amount) {
        hp[idx] += amount;
        if(hp[idx] > getMaxHp(idx))
            hp[idx] = getMaxHp(idx);
    }

    /**
     * The reserve refill runs before the floor at 0, so a hit that drives HP below zero can still
     * be fully refilled. For example, with max 510, HP 50 and damage 100, HP becomes -50, 560 is
     * missing, and a reserve of 1000 heals 560 back to 510 and keeps 440. Only when the reserve is
     * empty or too small can HP end at 0.
     */
    static void takeDamage(int idx, int amount) {
        hp[idx] -= amount;
        // refill from the HP reserve once HP drops to half
        if(hp[idx] <= getMaxHp(idx) / 2 && reserveHp[idx] > 0)
        {
            int missing = getMaxHp(idx) - hp[idx];
            if(reserveHp[idx] >= missing)
            {
                heal(idx, missing);
                reserveHp[idx] -= missing;
            } else
            {
                heal(idx, reserveHp[idx]);
                reserveHp[idx] = 0;
            }
        }
        if(hp[idx] < 0)
            hp[idx] = 0;
    }

    /**
     * Clamps character 0's MP to its current maximum before returning it, like getHp.
     */
    static int getMp(int idx) {
        if(mp[0] > getMaxMp(0))
            mp[0] = getMaxMp(0);
        return mp[0];
    }

    static void restoreMp(int idx, int amount) {
        mp[idx] += amount;
        if(mp[idx] > getMaxMp(idx))
            mp[idx] = getMaxMp(idx);
    }

    static int getExp(int idx) {
        return exp[0];
    }

    /**
     * level squared plus 100 * level: 101 at level 1 and 1100 at level 10.
     */
    static int expToNextLevel(int idx) {
        return charLevel[idx] * charLevel[idx] + charLevel[idx] * 100;
    }

    /**
     * Subtracts the requirement, raises the level, fully restores HP and MP, and spawns a level-up
     * actor through actor 0. It then calls itself so one large gain can give several levels. For
     * example, level 1 with 350 exp leaves 249 at level 2, then 45 at level 3, where 309 is
     * needed, so it stops.
     */
    private static void checkLevelUp(int idx) {
        int iindex = 0;
        if(exp[idx] >= expToNextLevel(idx))
        {
            exp[idx] -= expToNextLevel(idx);
            charLevel[idx]++;
            hp[idx] = getMaxHp(idx);
            mp[idx] = getMaxMp(idx);
            GameState.actors[iindex].spawnWithArgs(iindex, 7, 28, 5, false, 0, 0);
            checkLevelUp(idx);
        }
    }

    /**
     * Base from the level plus the HP column of all four equipped ids and the permanent bonus;
     * empty slots add 0.
     */
    static int getMaxHp(int idx) {
        int i = 0;
        i += baseMaxHp(idx);
        i += getHpBonus(equipped[idx][0]);
        i += getHpBonus(equipped[idx][1]);
        i += getHpBonus(equipped[idx][2]);
        i += getHpBonus(equipped[idx][3]);
        i += statBonus[idx][0];
        return i;
    }

    /**
     * Only character 0 has a formula, 5 * level + 505; any other index gives 0.
     */
    private static int baseMaxHp(int idx) {
        int i = 0;
        switch(idx)
        {
        case 0:
            i = 5 * charLevel[idx] + 505;
            break;
        }
        return i;
    }

    /**
     * Level + 101 for character 0, 102 at level 1, then the same equipment and statBonus additions
     * as max HP.
     */
    static int getMaxMp(int idx) {
        int i = 0;
        switch(idx)
        {
        case 0:
            i = charLevel[idx] + 101;
            break;
        }
        i += getMpBonus(equipped[idx][0]);
        i += getMpBonus(equipped[idx][1]);
        i += getMpBonus(equipped[idx][2]);
        i += getMpBonus(equipped[idx][3]);
        i += statBonus[idx][1];
        return i;
    }

    /**
     * powerMode returns 9999 before anything else. Haste doubles only the level part, so at level
     * 1 the base 540 becomes 1080, and equipment and statBonus are added after doubling.
     */
    static int getAttack(int idx) {
        if(powerMode)
            return 9999;
        int i = 0;
        switch(idx)
        {
        case 0:
            i = charLevel[idx] * 20 + 520;
            break;
        }
        i *= hasted ? 2 : 1;
        i += getAttBonus(equipped[idx][0]);
        i += getAttBonus(equipped[idx][1]);
        i += getAttBonus(equipped[idx][2]);
        i += getAttBonus(equipped[idx][3]);
        i += statBonus[idx][2];
        return i;
    }

    /**
     * Attack times the 1 or 2 chosen by rollMultiplier, so a critical or defending hit deals
     * double.
     */
    static int getDamage(int idx) {
        return getAttack(0) * rollMultiplier(0);
    }

    /**
     * 20 * level + 10 for character 0, doubled by haste before equipment and statBonus column 6
     * are added.
     */
    static int getMagic(int idx) {
        int i = 0;
        switch(idx)
        {
        case 0:
            i = charLevel[idx] * 20 + 10;
            break;

        default:
            break;
        }
        i *= hasted ? 2 : 1;
        i += getMagBonus(equipped[idx][0]);
        i += getMagBonus(equipped[idx][1]);
        i += getMagBonus(equipped[idx][2]);
        i += getMagBonus(equipped[idx][3]);
        i += statBonus[idx][6];
        return i;
    }

    /**
     * Hero magic plus the skill's magic, then the multiplier: at level 1, 30 plus skill 0 at level
     * 1 (200) gives 230, or 460 when doubled.
     */
    static int getSpellDamage(int idx, int spell) {
        return (getMagic(0) + getSkillMagic(0, spell)) * rollMultiplier(0);
    }

    /**
     * level + 1 for character 0, doubled by haste before equipment and statBonus column 3 are
     * added.
     */
    static int getDefense(int idx) {
        int i = 0;
        switch(idx)
        {
        case 0:
            i = charLevel[idx] * 1 + 1;
            break;
        }
        i *= hasted ? 2 : 1;
        i += getDefBonus(equipped[idx][0]);
        i += getDefBonus(equipped[idx][1]);
        i += getDefBonus(equipped[idx][2]);
        i += getDefBonus(equipped[idx][3]);
        i += statBonus[idx][3];
        return i;
    }

    /**
     * A base of 20 plus the crit columns of equipment and statBonus, capped at 100.
     */
    static int getCritChance(int idx) {
        int i = 0;
        switch(idx)
        {
        case 0:
            i = 20;
            break;
        }
        i += getCritBonus(equipped[idx][0]);
        i += getCritBonus(equipped[idx][1]);
        i += getCritBonus(equipped[idx][2]);
        i += getCritBonus(equipped[idx][3]);
        i += statBonus[idx][4];
        if(i > 100)
            i = 100;
        return i;
    }

    /**
     * Checks in priority order: powerMode gives 1 even while defending, defending gives 2, and
     * otherwise a value from RandomUtil.randomNonNegative(100) at or below the crit chance gives
     * 2.
     */
    private static int rollMultiplier(int idx) {
        if(powerMode)
            return 1;
        if(defending)
            return 2;
        if(RandomUtil.randomNonNegative(100) <= getCritChance(idx))
            return 2;
        else
            return 1;
    }

    /**
     * With the flag set, the result is 500 * base * base + 5000; otherwise base * (difficulty + 1)
     * * 2000 - 100, for example 3900 for base 1 at difficulty 0.
     */
    static int calcHitDamageUnused(int base, boolean flag) {
        int i = 0;
        if(flag)
            i = base * 500 * base + 5000;
        else
            i = base * (difficulty + 1) * 2000 - 100;
        return i;
    }

    /**
     * Kinds 44 and 45 hit for 30 and 5 percent of the hero's max HP. Timed actors use param
     * squared / 8 + 70, raised by half at difficulty 1 and doubled at 2: param 20 at difficulty 1
     * gives 120 then 180. Others use param * (difficulty + 1) * 4 + 20, which gives 260 for param
     * 20 at difficulty 2.
     */
    static int calcHitDamage(Actor actor) {
        int i = 0;
        if(actor.kind == 44)
            i = getMaxHp(0) * 30 / 100;
        else
        if(actor.kind == 45)
            i = getMaxHp(0) * 5 / 100;
        else
            if (actor.timed) {
                i = actor.param * actor.param / 8 + 70;
                switch (difficulty) {
                    case 1:
                        i = i * 3 / 2;
                        break;
                    case 2:
                        i <<= 1;
                        break;
                    default:
                        break;
                }
            } else {
                i = actor.param * (difficulty + 1) * 4 + 20;
            }
        return i;
    }

    /**
     * With the flag set, the base is returned unchanged; otherwise it is multiplied by difficulty
     * + 1, so difficulty 2 triples it.
     */
    static int getReward(int base, boolean flag) {
        int i = 0;
        if(flag)
            i = base;
        else
            i = base * (difficulty + 1);
        return i;
    }

    /**
     * Makes several independent drop rolls for a defeated actor, then grants experience. Each
     * spawned drop starts at the midpoint of the actor's bounds entries 1 and 3, with a random
     * horizontal speed shifted left 8 bits to match the fixed-point positions that are shifted
     * right 8 bits elsewhere. The first drop's level comes from getTierBase with the stage id
     * divided by 100, minus one.
     */
    static void awardBattle(Actor actor)
    {
        if(RandomUtil.rollPercent(30))
        {
            int i = actor.slot;
            int k = actor.spawnWithArgs(i, 7, 28, 0, false, 0, (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2);
            if(k >= 0)
            {
                GameState.actors[k].dx = RandomUtil.randomBelow(5) << 8;
                GameState.actors[k].param = 26;
                int idx = GameState.stageId / 100;
                GameState.actors[k].level = getTierBase(idx - 1);
            }
        }

        if(RandomUtil.rollPercent(2))
        {
            int i = actor.slot;
            int k = actor.spawnWithArgs(i, 7, 28, 2, false, 0, (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2);
            if(k >= 0)
            {
                GameState.actors[k].dx = RandomUtil.randomBelow(5) << 8;
                GameState.actors[k].param = 24;
                GameState.actors[k].level = 1;
            }
        }

        if(RandomUtil.rollPercent(2))
        {
            int i = actor.slot;
            int k = actor.spawnWithArgs(i, 7, 28, 2, false, 0, (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2);
            if(k >= 0)
            {
                GameState.actors[k].dx = RandomUtil.randomBelow(5) << 8;
                GameState.actors[k].param = 25;
                GameState.actors[k].level = 1;
            }
        }

        // rơi đồ, drop item
        boolean flag = false;
        // Chooses the soul type first; type 0 then drops on a rollPercent(40) check and type 1 on
        // a rollPercent(20) check, each with a count of randomNonNegative(5) + 1.
        int itemType = RandomUtil.randomNonNegative(2);
        int count = 0;
        switch(itemType)
        {
            case 0:
                flag = RandomUtil.rollPercent(40);

                count = RandomUtil.randomNonNegative(5) + 1;
                break;

            case 1:
                flag = RandomUtil.rollPercent(20);

                count = RandomUtil.randomNonNegative(5) + 1;
                break;

            default:
                break;

        }
        if(flag)
        {
            // Positions convert from fixed point by shifting right 8 bits, and the drop is centred
            // with the midpoints of bounds entries 0 and 2 and entries 1 and 3.
            int dropX = (actor.xPos >> 8) + (actor.getBounds(false)[0] + actor.getBounds(false)[2]) / 2;
            int dropY = (actor.yPos >> 8) + (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2;
            Director.gameScreen.spawnSoul(itemType, dropX, dropY, count, 0);
        }

        if(RandomUtil.rollPercent(30))
        {
            // Only the first actor in the script runner's range that is flagged, in view, in
            // action 2 and of kind 10, 11, 21 or 22 gets a type 3 soul, passed with that actor's
            // slot.
            for(int j = Director.scriptRunner.midIndex; j < Director.scriptRunner.endIndex; j++)
            {
                Actor actor1 = GameState.actors[j];
                if(actor1 == null || !actor1.flags[3] || !actor1.inView() || actor1.action != 2 || actor1.kind != 10 && actor1.kind != 11 && actor1.kind != 21 && actor1.kind != 22)
                    continue;
                byte tid = 3;
                int dropX = (actor.xPos >> 8) + (actor.getBounds(false)[0] + actor.getBounds(false)[2]) / 2;
                int dropY = (actor.yPos >> 8) + (actor.getBounds(false)[1] + actor.getBounds(false)[3]) / 2;
                Director.gameScreen.spawnSoul(tid, dropX, dropY, 1, actor1.slot);
                break;
            }

        }

        int temp1 = actor.param;
        int expGain = 0;
        // Timed enemies give 40 * param - 50 and others param * (difficulty + 1) * 7 - 10, for
        // example 60 for param 10 at difficulty 0. A dead hero gains nothing, and at level 99 exp
        // is set to the threshold instead of rising further.
        if(actor.timed)
            expGain = temp1 * 40 - 50;
        else
            expGain = temp1 * (difficulty + 1) * 7 - 10;
        int chance_exp = 0;
        if(hp[0] > 0)
        {
            if(charLevel[0] >= 99)
            {
                exp[0] = expToNextLevel(0);
            } else
            {
                exp[0] += expGain - chance_exp;
                checkLevelUp(0);
            }
        }

        // Every 50th kill resets the counter and adds one batch.
        if(++killCounter == 50)
        {
            killCounter = 0;
            killBatches++;
        }

    }

    /**
     * 5 for tier 1 or below, doubling for each tier above: tier 2 gives 10 and tier 3 gives 20.
     */
    private static int getTierBase(int tier) {
        if(tier > 1)
            return getTierBase(tier - 1) << 1;
        else
            return 5;
    }

    /**
     * Routes by id range rather than by flag bits: 0 to 20 go to list 0, 21 to 23 to list 2, and
     * anything higher to list 1; negative ids are ignored.
     */
    static void applyReward(int id) {
        if(id < 0)
            return;
        if(id <= 20)
            addInventoryItem(id);
        else
        if(id <= 23)
            addEquip(id, 1);
        else
            addBuff(id, 1);
    }

    /**
     * itemNames stores a name and a description per item, at 2 * id and 2 * id + 1; a negative id
     * is logged and gives an empty string.
     */
    static String getItemName(int id) {
        if(id < 0)
        {
            System.out.println("getResName-ID=".concat(String.valueOf(id)));
            return "";
        } else
        {
            return GameText.itemNames[id << 1];
        }
    }

    private static String getItemDesc(int id) {
        if(id < 0)
        {
            System.out.println("getResAbout-ID=".concat(String.valueOf(id)));
            return "";
        } else
        {
            return GameText.itemNames[(id << 1) + 1];
        }
    }

    /**
     * Number of 11-short rows in itemTable.
     */
    static int getItemTableSize() {
        return itemTable.length / 11;
    }

    private static int getHpBonus(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11];
    }

    private static int getMpBonus(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 1];
    }

    private static int getAttBonus(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 2];
    }

    private static int getDefBonus(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 3];
    }

    private static int getCritBonus(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 4];
    }

    private static int getAgiBonus(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 5];
    }

    private static int getMagBonus(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 6];
    }

    static int getPrice(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 7];
    }

    /**
     * A third of the price, using integer division, so 500 sells for 166.
     */
    static int getSellPrice(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 7] / 3;
    }

    /**
     * Column 8. Bit 0x10 routes an id to list 1, 0x40 to list 2 and any bit of 0x780 to list 0,
     * while 0x20 makes useItem add HP or MP values to the maximum.
     */
    static int getItemFlags(int id) {
        if(id < 0)
            return 0;
        else
            return itemTable[id * 11 + 8];
    }

    private static boolean isResourceItem(int id) {
        if((getItemFlags(id) & 0x10) != 0)
            return true;
        else
            return false;
    }

    private static boolean isStuffItem(int id) {
        if((getItemFlags(id) & 0x40) != 0)
            return true;
        else
            return false;
    }

    private static boolean isEquipItem(int id) {
        if((getItemFlags(id) & 0x780) != 0)
            return true;
        else
            return false;
    }

    /**
     * Column 10 divided by 100, while getLevelReq takes the remainder: a stored 105 means element
     * 1 and level 5.
     */
    private static int getElement(int id) {
        if(id < 0)
            return -1;
        else
            return itemTable[id * 11 + 10] / 100;
    }

    private static int getLevelReq(int id) {
        if(id < 0)
            return -1;
        else
            return itemTable[id * 11 + 10] % 100;
    }

    /**
     * Builds one entry per non-zero table field, separated by a space and, when extra is set, also
     * a newline. A positive element prefixes a name from heroNames. When the description is not
     * appended, the last character, the trailing space or newline, is deleted. A negative id
     * returns a fixed word.
     */
    static String describeItem(int id, int charIdx, boolean showDesc, boolean extra) {

        if(id < 0)
            return "Không";
        StringBuffer sb = new StringBuffer();
        int value;
        if(getHpBonus(id) > 0)
        {
            if((getItemFlags(id) & 0x20) != 0)
                sb.append(String.valueOf(new StringBuffer("HP t\u1ed1i \u0111a+").append(value = getHpBonus(id)).append(" ")));
            else
                sb.append(String.valueOf(new StringBuffer("HP+").append(value = getHpBonus(id)).append(" ")));
            if(extra)
                sb.append("\n");
        }
        if(getHpBonus(id) < 0)
        {
            value = getHpBonus(id);
            sb.append(String.valueOf(new StringBuffer("Kh\u00f4i ph\u1ee5c HP").append(value).append("% ")));

            if(extra)
                sb.append("\n");
        }
        if(getMpBonus(id) > 0)
        {
            if((getItemFlags(id) & 0x20) != 0)
                sb.append(String.valueOf(new StringBuffer("MP T\u1ed1i \u0111a+").append(value = getMpBonus(id)).append(" ")));
            else
                sb.append(String.valueOf(new StringBuffer("MP+").append(value = getMpBonus(id)).append(" ")));
            if(extra)
                sb.append("\n");
        }
        if(getMpBonus(id) < 0)
        {
            value = getMpBonus(id);
            sb.append(String.valueOf(new StringBuffer("Kh\u00f4i ph\u1ee5c MP").append(value).append("% ")));
            if(extra)
                sb.append("\n");
        }
        int mgbns;
        if(getAttBonus(id) > 0)
        {
            sb.append(String.valueOf(new StringBuffer("ATT+").append(value = getAttBonus(id)).append(" ")));
            if(extra)
                sb.append("\n");
        }
        if(getMagBonus(id) > 0)
        {
            sb.append(String.valueOf(new StringBuffer("MAG+").append(mgbns = getMagBonus(id)).append(" ")));
            if(extra)
                sb.append("\n");
        }
        if(getDefBonus(id) > 0)
        {
            sb.append(String.valueOf(new StringBuffer("DEF+").append(value = getDefBonus(id)).append(" ")));
            if(extra)
                sb.append("\n");
        }
        if(getCritBonus(id) > 0)
        {
            sb.append(String.valueOf(new StringBuffer("CRI+").append(value = getCritBonus(id)).append(" ")));
            if(extra)
                sb.append("\n");
        }
        if(getAgiBonus(id) > 0)
        {
            sb.append(String.valueOf(new StringBuffer("AGI+").append(mgbns = getAgiBonus(id)).append(" ")));
            if(extra)
                sb.append("\n");
        }
        if(getElement(id) > 0)
        {
            sb.append(String.valueOf(heroNames[getElement(id) - 1]).concat("Món đồ đặc biệt."));
            if(extra)
                sb.append("\n");
        }
        if(getLevelReq(id) > 0)
        {
            sb.append(String.valueOf(new StringBuffer("Nh\u00e2n v\u1eadt").append(mgbns = getLevelReq(id)).append("LV c\u00f3 th\u1ec3 b\u1ecb m\u1ea5t \u0111i.")));
            if(extra)
                sb.append("\n");
        }
        if(showDesc && !getItemDesc(id).equals(""))
        {
            sb.append(getItemDesc(id));
        } else
        {
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }
    static int getRecipeCount()
    {
        return recipes.length;
    }

    static String getRecipeName(int idx)
    {
        return getItemName(getRecipeResult(idx));
    }

    /**
     * Only the first candidate, which names the recipe in getRecipeName.
     */
    static short getRecipeResult(int idx)
    {
        return (short)recipeResults[idx][0];
    }

    /**
     * Packed value divided by 1000; getIngredientCount takes the remainder, so 21001 is one of
     * item 21.
     */
    private static short getIngredientId(int base, int idx)
    {
        return (short)(recipes[base][idx] / 1000);
    }

    private static short getIngredientCount(int base, int idx)
    {
        return (short)(recipes[base][idx] % 1000);
    }

    /**
     * Lists each ingredient's name with owned and needed counts from countItem, then the recipe's
     * gold cost; a negative index gives an empty string.
     */
    static String describeRecipe(int base)
    {
        if(base < 0)
            return "";
        StringBuffer stringbuffer = new StringBuffer(String.valueOf((new StringBuffer("<")).append(getItemName(getRecipeResult(base))).append(">\nNguy\u00ean li\u1ec7u c\u1ea7n thi\u1ebft:\n")));
        for(int i = 0; i < recipes[base].length; i++)
        {
            stringbuffer.append(i + 1);
            stringbuffer.append(".");
            stringbuffer.append(getItemName(getIngredientId(base, i)));
            stringbuffer.append("（");
            stringbuffer.append(countItem(getIngredientId(base, i)));
            stringbuffer.append("/");
            stringbuffer.append(getIngredientCount(base, i));
            stringbuffer.append("）");
            stringbuffer.append("\n");
        }
        stringbuffer.append("C\u1ea7n c\u00f3 Ng\u1ecdc:".concat(String.valueOf(recipeCosts[base])));
        return stringbuffer.toString();
    }

    /**
     * Full descriptions of every candidate product, joined with a fixed connecting word.
     */
    static String describeRecipeResults(int n)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < recipeResults[n].length; i++)
        {
            if(i > 0)
                stringbuffer.append("ho\u1eb7c ");
            stringbuffer.append(describeItem(recipeResults[n][i], 0, true, false));
        }

        return stringbuffer.toString();
    }

    /**
     * Counts satisfied ingredients, checking list 1, list 2 or list 0 by flag bits, and adds one
     * more when gold covers the cost. Only k == ingredients + 1 means everything is met; then the
     * ingredients and gold are consumed and one random candidate is added. For example, recipe 12
     * needs one each of items 4 and 21 plus 12800 gold, and yields item 15 or 16.
     */
    static boolean craftRecipe(int craft)
    {
        int k = 0;
        int j = recipes[craft].length;
        for(int i = 0; i < j; i++)
        {
            if(isResourceItem(getIngredientId(craft, i)))
            {
                if(getBuffValue(getIngredientId(craft, i)) >= getIngredientCount(craft, i))
                {
                    k++;
                    System.out.println("RES Creat OK");
                }
                continue;
            }
            if(isStuffItem(getIngredientId(craft, i)))
            {
                if(getEquipValue(getIngredientId(craft, i)) >= getIngredientCount(craft, i))
                {
                    k++;
                    System.out.println("STUFF Creat OK");
                }
                continue;
            }
            if(isEquipItem(getIngredientId(craft, i)))
            {
                int l = 0;
                for(short tmpId = 0; tmpId < itemCount; tmpId++)
                    if(getEntryId(0, tmpId) == getIngredientId(craft, i))
                        l++;

                if(l >= getIngredientCount(craft, i))
                {
                    k++;
                    System.out.println("EQUIP Creat OK");
                }
            }
        }

        if(hasGold(recipeCosts[craft]))
        {
            k++;
        }
        if(k == j + 1)
        {
            for(int i = 0; i < j; i++)
                removeItemOfId(getIngredientId(craft, i), getIngredientCount(craft, i), -1);

            spendGold(recipeCosts[craft]);
            int rand = RandomUtil.randomNonNegative(recipeResults[craft].length);

            addItemOfId(recipeResults[craft][rand], 1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The encoding packs stage, difficulty and type into one int: stage 102, difficulty 1 and type
     * 5 give 1021005. This stays distinct only while type is below 1000.
     */
    static void markSeen(int type)
    {
        // id encodes map, difficulty and entry type
        int j = GameState.stageId * 10000 + difficulty * 1000 + type;
        seenIds[difficulty][seenCounts[difficulty]] = j;
        seenCounts[difficulty]++;
    }


    /**
     * Searches only the current difficulty's list, rebuilding the same encoding markSeen stored.
     */
    static boolean isSeen(int type)
    {
        for(int i = 0; i < seenCounts[difficulty]; i++)
        {
            int j = GameState.stageId * 10000 + difficulty * 1000 + type;
            if(seenIds[difficulty][i] == j)
                return true;
        }

        return false;
    }

    /**
     * Map ids are read as region * 100 + area, both from 1. Map 203 with mode 1 gives area 2 and
     * region 1, so flag index 27 + 6 + 1 = 34.
     */
    static void markCleared(int mapId, int mode)
    {
        int area = mapId % 100 - 1;
        int region = mapId / 100 - 1;
        clearedFlags[region * 27 + area * 3 + mode] = true;
    }

    static boolean isCleared(int mapId, int mode)
    {
        int area = mapId % 100 - 1;
        int region = mapId / 100 - 1;
        return clearedFlags[region * 27 + area * 3 + mode];
    }

    /**
     * Odd entries of objectives, at 2 * id + 1.
     */
    static String getStageAbout(int id)
    {
        return GameText.objectives[(id << 1) + 1];
    }

    /**
     * Stores the value as a byte for the current chapter and difficulty. The chapter's count
     * advances only when the recorded difficulty equals it, so counts rise through difficulties 0,
     * 1 and 2 in order, stopping at 3. The first rise queues a tutorial hint once.
     */
    static void setRecordValue(int value)
    {
        records[chapter][difficulty] = (byte)value;

        if(stanceCounts[chapter] == difficulty && stanceCounts[chapter] < 3)
        {
            stanceCounts[chapter]++;
            if(hintFlags[35] == 1)
            {
                Director.gameScreen.enqueueMessage(GameText.tutorialHints[21]);
                hintFlags[35]++;
            }
        }
    }

    static int getRecordValue()
    {
        return records[chapter][difficulty];
    }

    /**
     * 2 at or under 1200, 1 at or under 6000, else 0.
     */
    static int getTimeRank()
    {
        if(clearTime <= 1200L)
            return 2;
        if(clearTime <= 6000L)
            return 1;
        else
            return 0;
    }

    /**
     * 2 at 30 or more, 1 at 10 or more, else 0.
     */
    static int getComboRank()
    {
        if(maxCombo >= 30)
            return 2;
        if(maxCombo >= 10)
            return 1;
        else
            return 0;
    }

    /**
     * Thresholds are 10 and 50 percent of base max HP without equipment: at level 1 that is 51 and
     * 255.
     */
    static int getHpRank()
    {
        if(damageTaken <= baseMaxHp(0) * 10 / 100)
            return 2;
        if(damageTaken <= baseMaxHp(0) * 50 / 100)
            return 1;
        else
            return 0;
    }

    /**
     * Sums the three ratings, 0 to 6: a total of 5 or 6 rates 2, 3 or 4 rates 1.
     */
    static int getStatRank()
    {
        int i = getTimeRank() + getComboRank() + getHpRank();
        if(i > 4)
            return 2;
        if(i > 2)
            return 1;
        return 0;
    }

    /**
     * Serializes the state into one byte record, then writes it to the slot's store. The field
     * order here is the file format, so any field added or moved must be changed the same way in
     * loadGame. The slot summary arrays are updated as a side effect for the slot menu.
     */
    public static void saveGame(int slot) {
        byte data[] = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            Date cd = new Date();
            Calendar c = Calendar.getInstance();

            c.setTime(cd);
            // Calendar field 2 is MONTH, counted from 0, hence the + 1; 5 is DAY_OF_MONTH; 10
            // (HOUR, 12-hour) plus AM_PM (9) times 12 gives a 24-hour value; 12 is MINUTE.
            slotMonth[slot] = c.get(2) + 1;//month
            slotDay[slot] = c.get(5);//dayOfMonth
            slotHour[slot] = c.get(10) + c.get(9) * 12;//hour
            slotMinute[slot] = c.get(12);//minute
            slotChapter[slot] = chapter;

            // These five ints form the header that loadSlotInfo reads alone.
            dos.writeInt(slotMonth[slot]);
            dos.writeInt(slotDay[slot]);
            dos.writeInt(slotHour[slot]);
            dos.writeInt(slotMinute[slot]);
            dos.writeInt(chapter);

            dos.writeInt(GameState.stageId);

            for(int i = 0; i < stanceLevels.length; i++)
                dos.writeByte(stanceLevels[i]);

            dos.writeInt(lastMap);
            dos.writeInt(lastDoor);
            dos.writeInt(difficulty);

            // loadGame reads this int into GameState.mapState, so it always loads as 0.
            dos.writeInt(0);

            for(int i = 0; i < stanceCounts.length; i++)
            {
                dos.writeByte(stanceCounts[i]);
                dos.writeByte(records[i][0]);
                dos.writeByte(records[i][1]);
                dos.writeByte(records[i][2]);
            }

            for(int i = 0; i < hintFlags.length; i++)
                dos.writeByte(hintFlags[i]);


            dos.writeInt(selectedSlot);
            dos.writeInt(gold);
            // The player actor's live fixed-point position; loadGame puts it into savedX and
            // savedY.
            dos.writeInt(GameState.actors[0].xPos);
            dos.writeInt(GameState.actors[0].yPos);
            dos.writeInt(morale);
            dos.writeInt(rank);


            // Only character 0 is written; loadGame reads the same single block.
            for(int i = 0; i < 1; i++) {

                dos.writeInt(charLevel[i]); //level
                dos.writeInt(hp[i]); //hp
                dos.writeInt(mp[i]); //mp
                dos.writeInt(exp[i]); //exp
                dos.writeInt(reserveHp[i]); //reserve hp
                dos.writeInt(reserveMp[i]); //reserve mp

                for (int j = 0; j < statBonus[i].length; j++) {
                    dos.writeInt(statBonus[i][j]);
                }
                for (int j = 0; j < equipped[i].length; j++) {
                    dos.writeInt(equipped[i][j]);
                }

                for(int k = 0; k < skillSlots[i].length; k++)
                    dos.writeShort(skillSlots[i][k]);


                dos.writeByte(skillCount[i]);
            }

            // All 300 shorts of the three lists are written, empty -1 pairs included, so the
            // record size does not depend on how much is owned.
            for(int i = 0; i < inventory.length; i++) {
                for (int j = 0; j < inventory[i].length; j++) {
                    dos.writeShort(inventory[i][j]);
                }
            }
            dos.writeShort(itemCount);
            dos.writeShort(buffCount);
            dos.writeShort(equipCount);

            dos.writeInt(phase);

            for(int i = 0; i < 3; i++)
            {
                dos.writeInt(seenCounts[i]);
                for(int j = 0; j < seenIds[i].length; j++)
                {
                    dos.writeInt(seenIds[i][j]);
                }
            }

            dos.writeInt(killBatches);
            dos.writeInt(killCounter);
            for(int i = 0; i < clearedFlags.length; i++)
                dos.writeBoolean(clearedFlags[i]);

            slotUsed[slot] = true;

            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception ex) {

        }

        try {

            RecordStore rs = null;

            // Opening with create true makes the store if missing. A store with a record has
            // record 1 overwritten; an empty one gets its first record added, which RMS numbers 1.
            // Any exception is swallowed, and PurchaseFlow.saveState still runs afterwards.
            rs = RecordStore.openRecordStore(storeName.concat((String.valueOf(slot))), true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();

        } catch (Exception e)
        {
        }

        PurchaseFlow.saveState();
    }

    /**
     * Reads only the five header ints to fill the slot menu arrays, and marks the slot used. An
     * empty store, which create true makes if none existed, or an exception marks it unused and
     * returns false.
     */
    public static boolean loadSlotInfo(int slot)
    {
        byte data[] = null;
        try
        {
            RecordStore rs = null;

            rs = RecordStore.openRecordStore(storeName.concat((String.valueOf(slot))), true);

            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);

                // Khoi tao cac Stream de luu cac du lieu
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                slotMonth[slot] = dis.readInt();
                slotDay[slot] = dis.readInt();
                slotHour[slot] = dis.readInt();
                slotMinute[slot] = dis.readInt();
                slotChapter[slot] = dis.readInt();

                slotUsed[slot] = true;

                bais.close();
                dis.close();

                rs.closeRecordStore();

                return true;
            }
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println("isSave:".concat(String.valueOf(ex.toString())));
        }

        slotUsed[slot] = false;

        return false;
    }

    /**
     * Restores purchase state first, then reads the record in exactly the order saveGame wrote it.
     * Returns false when the store is empty or reading fails; in the failure case any fields read
     * before the error keep their new values.
     */
    public static boolean loadGame(int slot)
    {
        PurchaseFlow.loadState();

        byte data[] = null;

        try
        {
            RecordStore rs = null;

            rs = RecordStore.openRecordStore(storeName.concat((String.valueOf(slot))), true);

            if (rs.getNumRecords() > 0) {

                data = rs.getRecord(1);

                // Khoi tao cac Stream de luu cac du lieu
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                // The header values are read only to move past them; the slot menu arrays keep
                // whatever loadSlotInfo or saveGame put there.
                int month = dis.readInt();
                int dayOfMonth = dis.readInt();
                int hour = dis.readInt();
                int minute = dis.readInt();
                chapter = dis.readInt();

                GameState.stageId = dis.readInt();

                for(int i = 0; i < stanceLevels.length; i++)
                    stanceLevels[i] = dis.readByte();


                lastMap = dis.readInt();
                lastDoor = dis.readInt();
                difficulty = dis.readInt();

                GameState.mapState = dis.readInt();

                for(int i = 0; i < stanceCounts.length; i++)
                {
                    stanceCounts[i] = dis.readByte();
                    records[i][0] = dis.readByte();
                    records[i][1] = dis.readByte();
                    records[i][2] = dis.readByte();
                }

                for(int i = 0; i < hintFlags.length; i++)
                    hintFlags[i] = dis.readByte();

                selectedSlot = dis.readInt();
                gold = dis.readInt();
                // The saved position goes into savedX and savedY rather than onto an actor, so
                // placing the player is left to code that reads them.
                savedX = dis.readInt();
                savedY = dis.readInt();
                morale = dis.readInt();
                rank = dis.readInt();

                for(int i = 0; i < 1; i++) {

                    charLevel[i] = dis.readInt();
                    hp[i] = dis.readInt();
                    mp[i] = dis.readInt();
                    exp[i] = dis.readInt();
                    reserveHp[i] = dis.readInt();
                    reserveMp[i] = dis.readInt();

                    for (int j = 0; j < statBonus[i].length; j++) {
                        statBonus[i][j] = dis.readInt();
                    }
                    for (int j = 0; j < equipped[i].length; j++) {
                        equipped[i][j] = dis.readInt();
                    }

                    for (int j = 0; j < skillSlots[i].length; j++) {
                        skillSlots[i][j] = dis.readShort();
                    }

                    skillCount[i] = dis.readByte();
                }
                for(int i = 0; i < inventory.length; i++) {
                    for (int j = 0; j < inventory[i].length; j++) {
                        inventory[i][j] = dis.readShort();
                    }
                }
                itemCount = dis.readShort();
                buffCount = dis.readShort();
                equipCount = dis.readShort();

                phase = dis.readInt();

                for(int i = 0; i < 3; i++)
                {
                    seenCounts[i] = dis.readInt();
                    for(int j = 0; j < seenIds[i].length; j++)
                    {
                        seenIds[i][j] = dis.readInt();
                    }
                }

                killBatches = dis.readInt();
                killCounter = dis.readInt();
                for(int i = 0; i < clearedFlags.length; i++)
                    clearedFlags[i] = dis.readBoolean();

                bais.close();
                dis.close();

                rs.closeRecordStore();
                return true;
            }
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println("save:".concat(String.valueOf(ex.toString())));
        }

        return false;
    }
}
