/*
 * Supplies random and pacing helpers on one shared java.util.Random: bounded random ints, a
 * percent roll, counters that fire every n-th call, a per-axis step vector between two points, and
 * an in-place random reordering of an array range. All state is static and shared by every caller.
 */
package app.core;

import java.util.Random;

public final class RandomUtil {
    private static Random random = new Random();
    /**
     * Shared by every everyNthCall caller whatever n they pass, so callers using different n
     * advance one count.
     */
    private static int callCounter = 0;
    private static int thirdCallCounter = 0;
    private static final int[] thresholds = {64, 173, 472, 1285, 3494};

    static {
        // Lookup tables built at class load; nothing reads them afterwards.
        short[] sinTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26,
                27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 41, 42, 43, 44, 45, 46, 46, 47, 48, 49,
                49, 50, 51, 51, 52, 53, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 60, 61, 61, 61, 62,
                62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 64};
        int[] tanTable = {0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 29,
                30, 31, 33, 34, 36, 37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 54, 56, 58, 60, 62, 65, 67, 69, 72, 74, 77,
                80, 83, 86, 89, 93, 96, 100, 104, 108, 113, 117, 122, 128, 134, 140, 147, 154, 162, 171, 180, 191, 202,
                216, 230, 247, 266, 288, 314, 345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444, 7333, 33554431};
    }

    public static int randomNonNegative(int bound) {
        // A remainder by a positive bound lies in -(bound-1)..bound-1, so its absolute value is
        // 0..bound-1; bound 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    public static int randomBelow(int bound) {
        if (bound == 0) {
            return 0;
        }
        return random.nextInt() % bound;
    }

    public static boolean rollPercent(int percent) {
        // Draws 0..99, so percent 30 succeeds on 30 of the 100 values and 100 always succeeds.
        return randomNonNegative(100) < percent;
    }

    public static boolean everyNthCall(int n) {
        callCounter++;
        // With n = 3 the calls return false, false, true, then the count restarts.
        if (callCounter >= n) {
            callCounter = 0;
            return true;
        }
        return false;
    }

    public static boolean everyThirdCall(int unused) {
        thirdCallCounter++;
        if (thirdCallCounter >= 3) {
            thirdCallCounter = 0;
            return true;
        }
        return false;
    }

    public static int[] stepToward(int fromX, int fromY, int toX, int toY, int step) {
        int[] result = {0, 0};
        int x = fromX;
        int y = fromY;
        int dx = Math.abs(toX - x);
        int dy = Math.abs(toY - y);
        // The axis with the larger gap takes the full step and the other gets its gap divided by
        // the step count, capped at step; ties use the y branch. Signs are positive when the
        // target coordinate is smaller: (0,0) to (10,6) with step 2 gives {-2, -1}.
        if (dx > dy) {
            int stepA = dx / step;
            int stepB;
            if ((stepB = dy / (stepA == 0 ? 1 : stepA)) > step) {
                stepB = step;
            }
            if (Math.abs(toX - x) < step) {
                toX = x;
                step = 1;
            }
            result[0] = toX < x ? step : -step;
            result[1] = toY < y ? stepB : -stepB;
        } else {
            int stepA = dy / step;
            int stepB;
            if ((stepB = dx / (stepA == 0 ? 1 : stepA)) > step) {
                stepB = step;
            }
            if (Math.abs(toY - y) < step) {
                toY = y;
                step = 1;
            }
            result[1] += toY < y ? step : -step;
            result[0] += toX < x ? stepB : -stepB;
        }
        return result;
    }

    public static void reservoirSample(int[] values, int offset, int n) {
        int size = n + 1;
        // Reorders values[offset..n] inclusive, n + 1 - offset entries; -1 marks an empty buffer
        // slot.
        int[] buffer = new int[size - offset];
        for (int k = 0; k < buffer.length; k++) {
            buffer[k] = -1;
        }
        for (int k = offset; k < size; k++) {
            int slot = randomNonNegative(size - offset);
            // A taken slot sends the value to the lowest-index empty slot instead of redrawing.
            if (buffer[slot] != -1) {
                for (int j = 0; j < buffer.length; j++) {
                    if (buffer[j] == -1) {
                        buffer[j] = values[k];
                        break;
                    }
                }
            } else {
                buffer[slot] = values[k];
            }
        }
        System.arraycopy(buffer, 0, values, offset, buffer.length);
    }
}
