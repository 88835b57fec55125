/*
 * Runs the in-game menu and HUD layer on a 320 by 240 screen: scrollable lists, option menus,
 * confirm and choice dialogs, paged, centred and side-scrolling text, a message queue, a two-part
 * detail page, full-screen overlay, flash and shake effects, a minimap, homing soul particles and
 * rising projectiles. Most drawing methods also read keys in the same call and return a code or
 * change a field, so their callers run them once per frame until a result appears. The three list
 * drawers share focusIndex and scrollOffset, and requestScrollUp or requestScrollDown only take
 * effect at the end of the next list draw. The menu panels coordinate through GameState.subChoice,
 * multiplying it by 10 to open a sub-level and dividing by 10 to leave it. Souls and projectiles
 * live in fixed slot arrays where a zero first field marks a free slot.
 */
package main;

import app.core.RandomUtil;
import app.core.ResourceLoader;
import app.core.ScreenTransition;
import app.core.TextPager;
import app.core.TextStyle;
import app.core.TileMap;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance keeps all menu, dialog, effect and particle state in its own fields, while the
 * graphics context, game data, input and pager are reached through static members of GameState,
 * GameData, Director and TextPager.
 */
final class GameScreen {

    // ===== Danh sách cuộn =====
    private Director host;
    /**
     * Together with scrollOffset this is shared by drawItemList, drawSkillList and
     * drawShortItemList, so switching lists without resetScroll keeps the previous position.
     */
    private int focusIndex = 0;   // Vị trí focus hiện tại trong danh sách hiển thị (0..maxRows-1)
    private int scrollOffset = 0;  // Chỉ số dòng đầu tiên đang hiển thị
    /**
     * Set by requestScrollUp and consumed by whichever list drawer runs next; if no list is drawn,
     * or the list is empty, the request stays pending.
     */
    private boolean scrollUpRequested = false;   // Được xử lý ở lần vẽ tiếp theo
    private boolean scrollDownRequested = false;   // Được xử lý ở lần vẽ tiếp theo

    // ===== Menu lựa chọn =====
    private int menuSelection = 0;

    // ===== Hộp thoại xác nhận =====
    int dialogChoice = 0;          // 0 = nút trái, 1 = nút phải

    // ===== Mũi tên nhấp nháy =====
    private boolean toggleState = false;

    // ===== Chữ chạy ngang =====
    int textScrollState = 0;  // 0 = dừng ở đầu, 1 = đang chạy tới, 2 = dừng ở cuối, 3 = đang chạy về
    int textScrollOffset = 0;  // Độ lệch ngang hiện tại (pixel)

    // ===== Hàng đợi thông báo =====
    boolean hasPendingMessage = false;
    /**
     * Ten fixed slots: enqueueMessage fills the lowest null slot and drops the text when all ten
     * are taken, and showQueuedMessage shows the lowest non-null slot, so a new message placed in
     * a freed low slot is shown before older ones in higher slots.
     */
    String[] messageQueue = new String[10];

    // ===== Trang chi tiết =====
    boolean detailVisible = false;
    private boolean detailPageMode = false;       // false = nửa trên được chọn, true = nửa dưới được chọn
    /**
     * Picks the string pair GameText.buttonLabels[2 * detailIndex] and [2 * detailIndex + 1]; for
     * example index 3 reads entries 6 and 7.
     */
    private int detailIndex;

    // ===== Hiệu ứng ảnh toàn màn hình =====
    private int effectTimer = 0;

    // ===== Nháy màn hình =====
    private byte flashCounter = 0;           // Số frame nháy còn lại

    // ===== Toạ độ sprite: mỗi mục 3 giá trị [dx, dy, frame] =====
    private final int[] spriteCoords = {17, 119, 14, 17, 119, 16, 17, 119, 15, 17, 119, 10, 40, 153, 17, 18, 17, 30, 20, 20, 31,
            22, 22, 32, 22, 22, 33, 24, 20, 34, 24, 20, 35, 20, 20, 36, 40, 153, 37, 40, 153, 38, 40, 153, 39, 40, 153,
            40, 40, 153, 41, 15, 30, 42, 15, 30, 43, 15, 30, 44, 15, 30, 45, 15, 30, 46, 15, 0, 47, 15, 30, 48, 15, 30,
            49, 15, 30, 50, 15, 30, 51, 15, 30, 52, 15, 30, 57, 0, 0, 53, 0, 0, 54, 0, 0, 55, 0, 0, 56, 0, 0, 17, 0, 0,
            18, 15, 30, 58, 15, 30, 59, 156, 152, 63, 210, 100, 64, 153, 75, 65, 80, 46, 66, 161, 33, 67, 224, 36, 68,
            0, 0, 60, 0, 0, 61, 0, 0, 71, 0, 0, 72, 0, 0, 73, 0, 0, 74, 0, 0, 75, 0, 0, 76, 0, 0, 77, 0, 0, 78, 0, 0,
            79, 0, 0, 80, 0, 0, 69, 0, 0, 70, 0, 0, 0, 15, 30, 46, 15, 30, 81, 15, 30, 82, 15, 30, 83, 123, 0, 85, 123,
            0, 84, 123, 0, 86, 92, 134, 88, 92, 134, 87, 92, 134, 89, 37, 37, 90, 37, 37, 91, 37, 37, 92, 37, 37, 93,
            194, 247, 0, 194, 247, 1, 194, 247, 2, 194, 247, 3, 194, 247, 4, 194, 247, 5, 194, 247, 6, 194, 247, 7, 47,
            187, 23, 44, 184, 24};

    /**
     * Read only by drawFlowers: column 0 selects flowerImages[type - 1] and only types 1 and 2 are
     * drawn, columns 1 and 2 are the screen position, and column 3 halved picks a 30-pixel-wide
     * frame column.
     */
    short[][] entryTable = new short[400][4]; // Mỗi mục: [loại, x, y, frame]
    private Image[] flowerImages = new Image[2];

    int pendingCount = 0;
    int slotIndex = 0;
    int lastIndex = -1;
    /**
     * While true, further non-negative values passed to setNumberDisplay are ignored, so the first
     * value shown sticks until a negative value clears the latch.
     */
    boolean numbersDirty = false;   // true khi đã nhận giá trị hiển thị

    int[] digitValues = {0, 0, 0, 0};  // Các chữ số: đơn vị, chục, trăm, nghìn
    /**
     * Copy of the actorSlot passed to setNumberDisplay, raised to 0 when that argument is
     * negative.
     */
    int numberMax = 0;

    // ===== Bản đồ nhỏ =====
    boolean miniMapEnabled = true;

    int pendingValue = 0;

    // ===== Hiệu ứng linh hồn =====
    private Image[] soulImages = new Image[4];
    /**
     * Field 0 is the state: 0 free, 1 spreading out, 2 homing on the target; the 32 slots cap the
     * number of live souls.
     */
    private int[][] soulEffects = new int[32][8];  // Mỗi slot: [state, type, x, y, direction, timer, moveSpeed, targetId]
    /**
     * Written by countComboHit together with comboCount and comboBounce, which are only
     * incremented or reset there within this class.
     */
    long lastComboTime;
    int comboCount;
    int comboBounce = 0;

    // ===== Menu chính =====
    private int menuIndex = 0;             // Dòng đang chọn trong menu chính (0..4)
    /**
     * Index into GameData.equipped[0]; drawDetailMenu sets it directly from four direction keys
     * and handleMainMenuInput resets it on cancel.
     */
    int selectedSlot = 0;             // Ô đang chọn (0..3)
    /**
     * Rows are indexed by region minus 2 and hold one x,y pair per stage; for stageId 302
     * drawStatsPanel uses region 3, row 1, stage index 1, so pair positions 2 and 3 give (56, 61).
     */
    private short[][] tabCoords = {
        /* idx=0: */ {25, 67, 54, 67, 83, 67, 112, 67, 141, 67, 141, 41},
        /* idx=1: */ {27, 61, 56, 61, 83, 87, 107, 61, 107, 35, 136, 35, 136, 61},
        /* idx=2: */ {115, 87, 85, 87, 85, 61, 57, 61, 57, 35, 27, 35, 57, 87},
        /* idx=3: */ {124, 97, 95, 97, 66, 97, 66, 71, 46, 45, 73, 45, 102, 45, 115, 71},
        /* idx=4: */ {46, 95, 74, 95, 103, 95, 103, 69, 74, 69, 74, 43, 103, 43, 132, 43, 132, 95},
        /* idx=5: */ {27, 99, 55, 99, 55, 73, 115, 73, 143, 47, 115, 47, 85, 47, 85, 21, 85, 99}};

    /**
     * Selects which bag list drawBagPanel shows and the header sprite 58 + currentTab.
     */
    int currentTab = 0;             // Tab danh mục đang chọn (0..2)
    /**
     * Skill card index clamped to 0..1 by handleSkillInput; it chooses the highlighted card, the
     * sprite 18 + listIndex, the described skill and which skill gets progress.
     */
    private int listIndex = 0;

    // ===== Vật thể bay =====
    // Mỗi vật thể: [type, x, frame, frameTimer, dx, dy, y]
    int[][] projectiles = new int[30][7];
    /**
     * Counts calls to updateProjectiles and is reset to 0 when it reaches 10 and a spawn is
     * attempted.
     */
    private int spawnTimer = 0;             // Sinh vật thể mới mỗi 10 lần gọi

    /**
     * The Director is kept so the panel drawers can call back into its drawActionIcons.
     */
    GameScreen(Director host) {
        this.host = host;
    }

    /**
     * Draws up to three rows of the list picked by type, starting at entry scrollOffset, then the
     * focus arrow sprite and a scroll bar, and finally applies any pending scroll request, so a
     * key press shows on the following frame; unused1 and unused2 are not read.
     */
    private void drawItemList(Graphics g, int type, int total, int x, int y, int unused1, int unused2) {
        // Không có gì để vẽ
        if (total <= 0) {
            return;
        }

        int LINE_HEIGHT = 25;                    // Chiều cao mỗi dòng
        // Vertically centres text in a 25-pixel row; with a line height of 15 the text starts 5
        // pixels down.
        int textOffset = (LINE_HEIGHT - TextStyle.lineHeight) >> 1;  // Canh giữa chữ trong dòng

        // Số dòng hiển thị tối đa = 3 (nếu tổng số dòng < 3 thì giảm xuống)
        int maxRows = 3;
        // With fewer than three entries only those rows are drawn, and the scroll-down rule below
        // uses this smaller maxRows.
        if (total < 3) {
            maxRows = total;
        }

        // Mũi tên hiển thị ở vị trí focusIndex
        drawSpriteAt(0, y - 16 + focusIndex * LINE_HEIGHT, 22);

        // Row i shows entry i + scrollOffset; the scroll-down step keeps scrollOffset + maxRows -
        // 1 at most total - 1, so every drawn row maps to an existing entry index.
        for (int i = 0; i < maxRows; i++) {
            // Types 1 and up are laid out in two columns; type 0 centres the name in a 130-pixel
            // field that starts at x + 5.
            if (type >= 1) {
                // Cột trái: tên
                TextPager.drawOutlinedText(g,
                        GameData.getItemName(GameData.getEntryId(type, i + scrollOffset)), x + 5,
                        y + textOffset + i * LINE_HEIGHT,
                        16769321, 201759, 20);

                // Cột phải: số lượng
                String countText = "x" + GameData.getEntryCount(type, i + scrollOffset);
                // The count is right-aligned to end at x + 125, which leaves the last 20 pixels of
                // the 145-pixel panel for the scroll bar.
                TextPager.drawOutlinedText(g,
                        countText,
                        x + 145 - 20 - TextStyle.font.stringWidth(countText),
                        y + textOffset + i * LINE_HEIGHT,
                        16769321, 201759, 20);
            } else {
                // Chỉ có tên, canh giữa
                TextPager.drawOutlinedText(g,
                        GameData.getItemName(GameData.getEntryId(type, i + scrollOffset)),
                        x + 5 + (130 - TextStyle.font.stringWidth(GameData.getItemName(GameData.getEntryId(type, i + scrollOffset))) >> 1),
                        y + textOffset + i * LINE_HEIGHT,
                        16769321, 201759, 20);
            }
        }

        // ── Thanh cuộn ──
        // Mũi tên lên
        ScreenTransition.drawClipped(GameState.graphics, Director.listIcon,
                x + 145 - 12, y + 2, 11, 7, 0, 0);
        // Mũi tên xuống
        ScreenTransition.drawClipped(GameState.graphics, Director.listIcon,
                x + 145 - 12, y + 2 + 8 + maxRows * LINE_HEIGHT - 15, 11, 7, 0, 7);
        // Rãnh
        ScreenTransition.drawNestedFrames(g, x + 145 - 11, y + 2 + 8, 10, maxRows * LINE_HEIGHT - 16,
                new int[]{12628887, 12101515});
        // Thumb theo vị trí phần tử đang chọn
        ScreenTransition.drawNestedFrames(g, x + 145 - 11,
                y + 2 + 8 + (scrollOffset + focusIndex) * (maxRows * LINE_HEIGHT - 16) / total,
                10, (maxRows * LINE_HEIGHT - 16) / total,
                new int[]{8286808, 6966071});

        // Cuộn lên
        if (scrollUpRequested) {
            // Moves the focus marker first and only shifts the window when the marker is already
            // on the top row; at the very top both stay at 0.
            if (focusIndex > 0) {
                focusIndex--;
            } else if (focusIndex == 0) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            // Cleared whether or not anything moved, so each request moves at most one row.
            scrollUpRequested = false;
        }

        // Cuộn xuống
        if (scrollDownRequested) {
            // Moves focus down the visible rows, then scrolls once focus is on the last row,
            // stopping when the focused entry is the last one; with total 5 this ends at
            // scrollOffset 2 and focusIndex 2.
            if (focusIndex < maxRows - 1) {
                focusIndex++;
            } else if (focusIndex == maxRows - 1) {
                if ((scrollOffset + focusIndex) < total - 1) {
                    scrollOffset++;
                }
            }
            scrollDownRequested = false;
        }
    }

    // handleInput = false: chỉ vẽ, trả về -1.
    // handleInput = true: xử lý phím, trả về chỉ số được chọn, -2 nếu huỷ, -1 nếu chưa chọn.
    private int drawOptionMenu(Graphics g, String[] options, int widthParam, int yOffset, boolean handleInput) {
        // In draw mode the frame and rows are painted and -1 returned with no key handling; the
        // input mode draws nothing, so callers pair one draw call with one input call, as
        // drawItemInfo and drawDetailMenu do.
        if (!handleInput) {
            // The box is centred horizontally, (320 - width) / 2, and grows 24 pixels per option
            // plus 8; width 176 with four options gives x 72 and height 104.
            ScreenTransition.drawNestedFrames(g, 320 - widthParam >> 1, yOffset, widthParam, options.length * 24 + 8,
                    new int[]{9486266, 4826003});
            for (int i = 0; i < options.length; i++) {
                if (menuSelection == i) {
                    // The highlight bar is inset 3 pixels on each side; for width 176 it starts at
                    // x 75 and is 170 wide.
                    ScreenTransition.drawNestedFrames(g, 320 - widthParam + 6 >> 1,
                            yOffset + 4 + menuSelection * 24,
                            widthParam - 6, 24,
                            new int[]{3217276, 14416364});

                    TextPager.drawOutlinedText(g, options[i], -1,
                            yOffset + 6 + i * 24 + (22 - TextStyle.lineHeight >> 1),
                            8932878, 14416364, 20);
                    continue;
                }
                TextPager.drawOutlinedText(g, options[i], -1,
                        yOffset + 6 + i * 24 + (22 - TextStyle.lineHeight >> 1),
                        3217276, 4826003, 20);
            }
            // Draw mode always reports -1 so it can never be mistaken for a choice.
            return -1;
        }

        // Only the first matching key in the else-if chain is handled per call, confirm before
        // cancel before movement.
        int rc = -1;
        // menuSelection is not reset on confirm or cancel, so the next opening of any option menu
        // starts on the last chosen row.
        if (Director.isKeyPressed(0x8000 | 0x4020)) {
            // Xác nhận
            TextPager.clearPages(false);
            rc = menuSelection;
        } else if (Director.isKeyPressed(65536)) {
            // Huỷ
            TextPager.clearPages(false);
            rc = -2;
        } else if (Director.isKeyPressed(1028)) {
            // Movement clamps at the first and last option instead of wrapping.
            if (menuSelection > 0) {
                menuSelection--;
            }
        } else if (Director.isKeyPressed(2304)) {
            if (menuSelection < options.length - 1) {
                menuSelection++;
            }
        }

        return rc;
    }

    /**
     * Same layout and scroll handling as drawItemList, but row i shows GameData.getRecipeName(i +
     * scrollOffset) and the focused row uses its own colour pair; unused1 and unused2 are not
     * read.
     */
    final void drawSkillList(Graphics g, int total, int x, int y, int unused1, int unused2) {
        // Không có gì để vẽ
        if (total <= 0) {
            // An empty list leaves scroll requests pending and skips the thumb division by total.
            return;
        }

        int LINE_HEIGHT = 25;                    // Chiều cao mỗi dòng
        int textOffset = (LINE_HEIGHT - TextStyle.lineHeight) >> 1;  // Canh giữa chữ trong dòng

        // Số dòng hiển thị tối đa = 3 (nếu tổng số dòng < 3 thì giảm xuống)
        int maxRows = 3;
        // Fewer than three recipes shrink both the drawn rows and the scroll limits.
        if (total < 3) {
            maxRows = total;
        }

        // Mũi tên hiển thị ở vị trí focusIndex
        drawSpriteAt(0, y - 16 + focusIndex * LINE_HEIGHT, 22);

        // Names are centred in a field five character widths wide starting at x + 5; with
        // charWidth 12 and a 40-pixel name the text starts at x + 15.
        for (int i = 0; i < maxRows; i++) {
            // Dòng được focus dùng màu khác
            if (i == focusIndex) {
                TextPager.drawOutlinedText(g,
                        GameData.getRecipeName(i + scrollOffset),
                        x + 5 + ((TextStyle.charWidth * 5 - TextStyle.font.stringWidth(GameData.getRecipeName(i + scrollOffset))) >> 1),
                        y + textOffset + i * LINE_HEIGHT,
                        1778207, 16769321, 20);
                continue;
            }
            TextPager.drawOutlinedText(g,
                    GameData.getRecipeName(i + scrollOffset),
                    x + 5 + ((TextStyle.charWidth * 5 - TextStyle.font.stringWidth(GameData.getRecipeName(i + scrollOffset))) >> 1), y + textOffset + i * LINE_HEIGHT,
                    16777215, 5767212, 20);
        }

        // ── Thanh cuộn ──
        ScreenTransition.drawClipped(GameState.graphics, Director.listIcon,
                x + 145 - 12, y + 2, 11, 7, 0, 0);
        // The down arrow sits under the track, its y derived from the number of rows shown.
        ScreenTransition.drawClipped(GameState.graphics, Director.listIcon,
                x + 145 - 12, y + 2 + 8 + maxRows * LINE_HEIGHT - 15, 11, 7, 0, 7);
        ScreenTransition.drawNestedFrames(g, x + 145 - 11, y + 2 + 8, 10, maxRows * LINE_HEIGHT - 16,
                new int[]{12628887, 12101515});
        // Thumb height is the track height divided by total and its offset scales with the
        // absolute focused index; with 3 rows the track is 59 pixels, so for total 6 and index 4
        // the thumb is 9 tall and 39 pixels down.
        ScreenTransition.drawNestedFrames(g, x + 145 - 11,
                y + 2 + 8 + (scrollOffset + focusIndex) * (maxRows * LINE_HEIGHT - 16) / total,
                10, (maxRows * LINE_HEIGHT - 16) / total,
                new int[]{8286808, 6966071});

        // Cuộn lên
        if (scrollUpRequested) {
            // Same scroll-up rule as drawItemList: focus moves first, the window only when focus
            // is on row 0.
            if (focusIndex > 0) {
                focusIndex--;
            } else if (focusIndex == 0) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            scrollUpRequested = false;
        }

        // Cuộn xuống
        if (scrollDownRequested) {
            // Same scroll-down rule: focus moves to the last row, then the window moves until
            // entry total - 1 is focused.
            if (focusIndex < maxRows - 1) {
                focusIndex++;
            } else if (focusIndex == maxRows - 1) {
                if ((scrollOffset + focusIndex) < total - 1) {
                    scrollOffset++;
                }
            }
            scrollDownRequested = false;
        }
    }

    // Vẽ danh sách từ mảng ID phần tử; showValue = true thì vẽ thêm giá trị ở cột phải.
    final void drawShortItemList(Graphics g, short[] data, int x, int y, int unused1, int unused2, boolean showValue) {
        // Only null is screened; the thumb math below divides by data.length, so callers pass at
        // least one entry.
        if (data == null) {
            return;
        }

        int LINE_HEIGHT = 25;
        int textOffset = (LINE_HEIGHT - TextStyle.lineHeight) >> 1;
        // Rows read data[i + scrollOffset] as item ids and show at most three of them.
        int maxRows = 3;
        if (data.length < 3) {
            maxRows = data.length;
        }

        // The focus arrow is the shared sprite 22 drawn one row-height lower per focus step.
        drawSpriteAt(0, y - 16 + focusIndex * LINE_HEIGHT, 22);

        for (int i = 0; i < maxRows; i++) {
            // The focused row swaps to the highlight colour pair; every other row uses the plain
            // pair.
            if (i == focusIndex) {
                TextPager.drawOutlinedText(g,
                        GameData.getItemName(data[i + scrollOffset]),
                        x + 5,
                        y + textOffset + i * LINE_HEIGHT,
                        1778207, 16769321, 20);
            } else {
                TextPager.drawOutlinedText(g,
                        GameData.getItemName(data[i + scrollOffset]),
                        x + 5,
                        y + textOffset + i * LINE_HEIGHT,
                        16777215, 5767212, 20);
            }

            // When showValue is set, GameData.getPrice for the same id is right-aligned to end at
            // x + 125, like the counts in drawItemList.
            if (showValue) {
                TextPager.drawOutlinedText(g, String.valueOf(GameData.getPrice(data[i + scrollOffset])),
                        x + 145 - 20 - TextStyle.font.stringWidth(String.valueOf(GameData.getPrice(data[i + scrollOffset]))),
                        y + textOffset + i * LINE_HEIGHT,
                        16777215, 5767212, 20);
            }
        }

        // Thanh cuộn
        ScreenTransition.drawClipped(GameState.graphics, Director.listIcon,
                x + 145 - 12, y + 2, 11, 7, 0, 0);
        ScreenTransition.drawClipped(GameState.graphics, Director.listIcon,
                x + 145 - 12, y + 2 + 8 + maxRows * LINE_HEIGHT - 15, 11, 7, 0, 7);
        ScreenTransition.drawNestedFrames(g, x + 145 - 11, y + 2 + 8, 10, maxRows * LINE_HEIGHT - 16,
                new int[]{12628887, 12101515});
        // Thumb size and position are scaled by data.length in the same way drawItemList scales by
        // total.
        ScreenTransition.drawNestedFrames(g, x + 145 - 11,
                y + 2 + 8 + (scrollOffset + focusIndex) * (maxRows * LINE_HEIGHT - 16) / data.length,
                10, (maxRows * LINE_HEIGHT - 16) / data.length,
                new int[]{8286808, 6966071});

        // ── Xử lý scroll ────────────────────────────────────
        if (scrollUpRequested) {
            if (focusIndex > 0) {
                focusIndex--;
            } else if (focusIndex == 0) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            scrollUpRequested = false;
        }
        if (scrollDownRequested) {
            // Scrolling stops once data[data.length - 1] is the focused entry.
            if (focusIndex < maxRows - 1) {
                focusIndex++;
            } else if (focusIndex == maxRows - 1) {
                if ((scrollOffset + focusIndex) < data.length - 1) {
                    scrollOffset++;
                }
            }
            scrollDownRequested = false;
        }
    }

    /** Yêu cầu cuộn lên — sẽ được xử lý trong lần vẽ tiếp theo */
    final void requestScrollUp() {
        // Only a flag is set here; movement and bounds checks happen inside the next list drawer
        // call.
        scrollUpRequested = true;
    }

    /** Yêu cầu cuộn xuống — sẽ được xử lý trong lần vẽ tiếp theo */
    final void requestScrollDown() {
        // Only a flag is set here; the next list drawer applies it against that list's length.
        scrollDownRequested = true;
    }

    /** Reset scroll về vị trí đầu tiên */
    final void resetScroll() {
        // Callers use this when the list behind the shared focus changes, as drawBagPanel does
        // when the focused index runs past the buff count.
        focusIndex = 0;
        scrollOffset = 0;
    }

    /** Lấy chỉ số phần tử đang được focus trong danh sách */
    final int getScrollIndex() {
        // Absolute index of the focused entry; scrollOffset 2 with focusIndex 1 gives 3.
        return scrollOffset + focusIndex;
    }

    // Trả về 1 nếu chọn nút trái, 2 nếu chọn nút phải hoặc huỷ, 0 nếu chưa chọn.
    final int drawConfirmDialog(String title, String yesLabel, String noLabel) {
        // Viền ngoài modal
        ScreenTransition.drawNestedFrames(GameState.graphics, 72, 89, 176, 62, new int[]{1778207, 14416364});
        // Nền modal
        ScreenTransition.drawNestedFrames(GameState.graphics, 75, 92, 170, 56, new int[]{14416364, 10542272});

        // Vẽ tiêu đề thông báo
        ScreenTransition.drawNestedFrames(GameState.graphics, -1, 94, 166, 24, new int[]{10542272, 7581604});
        // The title box is 24 pixels tall at y 94; text starts at (150 + charWidth) / 2, which is
        // 81 with charWidth 12, in a width of 176 - charWidth.
        TextPager.drawPagedText(GameState.graphics, title, 4600143,
                320 - (174 - TextStyle.charWidth) + 4 >> 1, 94 + (24 - TextStyle.lineHeight >> 1),
                176 - TextStyle.charWidth, TextStyle.lineHeight);

        // Vẽ trạng thái nút được chọn (highlight)
        if (dialogChoice == 0) {
            // Only the selected button gets a filled frame, at x 80 for the left button or x 187
            // for the right, each 54 by 25.
            ScreenTransition.drawNestedFrames(GameState.graphics, 80, 119, 54, 25, new int[]{4600143, 4826003});
        } else if (dialogChoice == 1) {
            ScreenTransition.drawNestedFrames(GameState.graphics, 187, 119, 54, 25, new int[]{4600143, 4826003});
        }

        // Labels are centred in their 54-pixel button; a 30-pixel label starts at 80 + 12 = 92.
        TextPager.drawShadowText(GameState.graphics, yesLabel,
                80 + (54 - TextStyle.font.stringWidth(yesLabel) >> 1),
                119 + (25 - TextStyle.lineHeight >> 1),
                16776967, 4600143, 20);

        TextPager.drawShadowText(GameState.graphics, noLabel,
                187 + (54 - TextStyle.font.stringWidth(noLabel) >> 1),
                119 + (25 - TextStyle.lineHeight >> 1),
                16776967, 4600143, 20);

        // Once the current title page is fully shown it advances whenever
        // RandomUtil.everyNthCall(10) allows, so a long title cycles through its pages without
        // input.
        if (TextPager.isPageRevealed() && RandomUtil.everyNthCall(10)) {
            TextPager.nextPage();
        }

        // ── Xử lý input ───────────────────────────────────
        if (Director.isKeyPressed(0x8000 | 0x4020)) {
            // Xác nhận lựa chọn hiện tại
            Director.clearInput(0);
            TextPager.clearPages(false);

            // Every exit path puts dialogChoice back to 0, so the next dialog opens with the left
            // button selected.
            if (dialogChoice == 0) {
                dialogChoice = 0;
                return 1;
            }
            // Confirming with the right button selected returns the same 2 as cancelling.
            dialogChoice = 0;
            return 2;
        }
        if (Director.isKeyPressed(65536)) {
            // Huỷ
            Director.clearInput(0);
            TextPager.clearPages(false);
            dialogChoice = 0;
            return 2;
        }
        // Left and right keys set the choice directly rather than toggling it, so repeated presses
        // keep the same button.
        if (Director.isKeyPressed(4112)) {
            Director.clearInput(0);
            dialogChoice = 0;
        } else if (Director.isKeyPressed(8256)) {
            Director.clearInput(0);
            dialogChoice = 1;
        }
        // 0 means no decision yet; callers keep calling each frame until 1 or 2 comes back.
        return 0;
    }

    // Trả về 1 nếu chọn nút trái, 2 nếu chọn nút phải, 0 nếu chưa chọn.
    final int drawChoiceDialog(String yesLabel, String noLabel) {
        // Viền ngoài modal
        ScreenTransition.drawNestedFrames(GameState.graphics, 78, 99, 164, 42, new int[]{1778207, 14416364});
        // Nền modal
        ScreenTransition.drawNestedFrames(GameState.graphics, 81, 102, 158, 36, new int[]{14416364, 7581604});

        // Vẽ trạng thái nút được chọn (highlight)
        if (dialogChoice == 0) {
            // Smaller box than drawConfirmDialog, with no title and no cancel key; the selected
            // button gets a 46 by 25 frame at x 86 or 178.
            ScreenTransition.drawNestedFrames(GameState.graphics, 86, 109, 46, 25, new int[]{0, 12630930});
        } else if (dialogChoice == 1) {
            ScreenTransition.drawNestedFrames(GameState.graphics, 178, 109, 46, 25, new int[]{0, 12630930});
        }

        // Labels are centred in 46-pixel buttons; a 20-pixel label starts at 86 + 13 = 99.
        TextPager.drawShadowText(GameState.graphics, yesLabel,
                86 + (46 - TextStyle.font.stringWidth(yesLabel) >> 1),
                109 + (25 - TextStyle.lineHeight >> 1),
                15259487, 4600143, 20);

        TextPager.drawShadowText(GameState.graphics, noLabel,
                178 + (46 - TextStyle.font.stringWidth(noLabel) >> 1),
                109 + (25 - TextStyle.lineHeight >> 1),
                15259487, 4600143, 20);

        // ── Xử lý input ───────────────────────────────────
        if (Director.isKeyPressed(0x8000 | 0x4020)) {
            // Pages are cleared before the choice is reported; dialogChoice 0 returns 1 and
            // dialogChoice 1 returns 2, both leaving the choice at 0.
            TextPager.clearPages(false);
            if (dialogChoice == 0) {
                dialogChoice = 0;
                return 1;
            }

            if (dialogChoice == 1) {
                dialogChoice = 0;
                return 2;
            }
        } else if (Director.isKeyPressed(4112)) {
            // Movement is clamped to 0..1 with no wrap.
            if (dialogChoice > 0) {
                dialogChoice--;
            }
        } else if (Director.isKeyPressed(8256)) {
            if (dialogChoice < 1) {
                dialogChoice++;
            }
        }
        // Any call without a confirm that matched a button returns 0.
        return 0;
    }

    /**
     * Draws text paged into a fixed 122 by 136 area at (x, y) with a blinking arrow in its
     * bottom-right corner, and handles the page key; the width and height parameters are not read.
     */
    private void drawPagedTextBox(String text, int width, int height, int x, int y) {
        // Reset clip
        ScreenTransition.resetClip(GameState.graphics);

        // The clip is reset first so an earlier setClipRect cannot cut off the text.
        TextPager.drawPagedText(GameState.graphics, text, 16777215, x, y, 122, 136);

        // Vẽ mũi tên trạng thái
        if (toggleState) {
            // The arrow is 13 by 15 and sits 13 pixels in from the right edge and 10 above the
            // bottom; toggleState picks the source frame at x 0 or 13.
            ScreenTransition.drawClipped(GameState.graphics, Director.actor5Image,
                    x + 122 - 13, y + 136 - 10, 13, 15, 0, 0);
        } else {
            ScreenTransition.drawClipped(GameState.graphics, Director.actor5Image,
                    x + 122 - 13, y + 136 - 10, 13, 15, 13, 0);
        }

        // Nhấp nháy mũi tên
        if (RandomUtil.everyNthCall(3)) {
            // The arrow frame flips whenever RandomUtil.everyNthCall(3) returns true.
            toggleState = !toggleState;
        }

        // ── Xử lý input ───────────────────────────────────
        if (Director.isKeyPressed(1)) {
            // Nếu đã hiện hết trang, bấm = sang trang / tắt
            if (TextPager.isPageRevealed()) {
                // A press on a fully shown page advances; when nextPage returns false the pager
                // and input are cleared, while the caller keeps drawing the box.
                if (!TextPager.nextPage()) {
                    TextPager.clearPages(false);
                    Director.clearInput(0);
                    return;
                }
            } // Hiện trang ngay
            else {
                // A press on a page still being revealed shows the whole page at once, so two
                // presses are needed to reach the next page.
                TextPager.revealPage();
            }
        }
    }

    /**
     * drawInfoPopup — modal thông báo với nội dung Director.lastText. Trả về
     * true khi người dùng đóng modal.
     */
    final boolean drawInfoPopup(int width) {
        // Chiều cao modal theo số dòng text
        int modalHeight = 30 + (TextStyle.lineHeight + 1) * (TextPager.wrapText(Director.lastText,
                TextStyle.font, 320 - TextStyle.charWidth).length - 1);

        // Viền modal
        ScreenTransition.drawNestedFrames(GameState.graphics, 72, 240 - modalHeight >> 1, 176, modalHeight,
                new int[]{1778207, 14416364});
        // Nền modal
        ScreenTransition.drawNestedFrames(GameState.graphics, 73, 240 - (modalHeight - 2) >> 1, 174, modalHeight - 2,
                new int[]{10542272, 7581604});

        // The box height is 30 plus lineHeight + 1 for each wrapped line after the first, with
        // wrapping at 320 - charWidth; three lines at lineHeight 15 give 62 pixels at y 89, and
        // the text area is the box height minus 8.
        TextPager.drawPagedText(GameState.graphics, Director.lastText, 4600143,
                320 - (174 - TextStyle.charWidth) + 4 >> 1,
                240 - (modalHeight - 8) + 4 >> 1,
                176 - TextStyle.charWidth, modalHeight - 8);

        // ── Xử lý input ───────────────────────────────────
        if (Director.isKeyPressed(0x4020 | 0x8000 | 0x10000)) {
            // Same two-step handling as drawPagedTextBox: first press reveals the page, the next
            // advances it.
            if (TextPager.isPageRevealed()) {
                if (!TextPager.nextPage()) {
                    // Hết text → đóng modal
                    TextPager.clearPages(false);
                    // Clearing dialogActive is what makes drawBagPanel stop routing frames to this
                    // popup.
                    GameState.dialogActive = false;
                    Director.clearInput(0);
                    return true;
                }
            } // Hiện trang ngay
            else {
                TextPager.revealPage();
            }
        }
        // False while the popup stays open, including frames where a page was revealed or
        // advanced.
        return false;
    }

    /**
     * Opens the info popup by setting Director.lastText and GameState.dialogActive after clearing
     * the pager; drawBagPanel then shows it through drawInfoPopup.
     */
    final void showNotice(String text) {
        TextPager.clearPages(false);
        GameState.dialogActive = true;
        Director.lastText = text;
    }

    /**
     * Draws text paged into a box centred on the 320-pixel screen at height y, auto-advancing
     * pages; the width is reduced by the measured width of one reference glyph.
     */
    final void drawCenteredText(String text, int width, int height, int y) {
        // Reset clip
        ScreenTransition.resetClip(GameState.graphics);

        // The usable height is rounded down to whole lines after a 6-pixel margin and the leftover
        // is split above and below: height 44 with lineHeight 15 gives 2 lines, 30 pixels,
        // starting at y + 7.
        TextPager.drawPagedText(GameState.graphics, text, 4600143,
                320 - (width - 2 - TextStyle.font.stringWidth("\u8fdb")) + 4 >> 1,
                y + (height - TextStyle.lineHeight * ((height - 6) / TextStyle.lineHeight) >> 1),
                width - TextStyle.font.stringWidth("\u8fdb"),
                TextStyle.lineHeight * ((height - 6) / TextStyle.lineHeight));

        // Tự sang trang khi đã hiện hết
        if (TextPager.isPageRevealed() && RandomUtil.everyNthCall(16)) {
            // A fully shown page moves on when RandomUtil.everyNthCall(16) allows, so long
            // descriptions page themselves.
            TextPager.nextPage();
        }
    }

    // Nhãn một dòng trong khung 136x24; chạy ngang nếu chữ dài hơn khung.
    final void drawScrollingLabel(String text, int left, int top, int width, int height, int color) {
        // The label is clipped to a fixed 136 by 24 box; the width and height parameters are not
        // read, and the clip is left in place after the call.
        ScreenTransition.setClipRect(GameState.graphics, left, top, 136, 24);

        // Vertically centres one line in the 24-pixel box.
        int finalTop = top + (24 - TextStyle.lineHeight >> 1);
        // Pixels by which the text is wider than the box; a 180-pixel text gives 44, and text that
        // fits leaves the scroll state untouched.
        int overflow = TextStyle.font.stringWidth(text) - 136;

        // ── Máy trạng thái scroll ───────────────────────────
        if (overflow > 0) {
            // The text is drawn shifted left by the current offset and the clip hides what falls
            // outside.
            left -= textScrollOffset;

            // textScrollState and textScrollOffset are instance fields, not tied to the text, so a
            // newly shown long label continues from wherever the last one stopped.
            switch (textScrollState) {
                case 0: // Dừng ở đầu
                case 2: // Dừng ở cuối
                {
                    // Both pause states wait for RandomUtil.everyNthCall(10), then step to the
                    // next state, 0 to 1 or 2 to 3.
                    if (RandomUtil.everyNthCall(10)) {
                        textScrollState++;
                    }
                    break;
                }
                case 1: // Chạy tới
                {
                    // Two pixels per call; a 44-pixel overflow is crossed in 22 calls, then the
                    // offset is pinned to the overflow and the end pause begins.
                    textScrollOffset += 2;
                    if (textScrollOffset >= overflow) {
                        textScrollOffset = overflow;
                        textScrollState = 2;
                    }
                    break;
                }
                case 3: // Chạy về
                {
                    // Runs back at the same speed and pins at 0 before returning to the start
                    // pause.
                    textScrollOffset -= 2;
                    if (textScrollOffset <= 0) {
                        textScrollOffset = 0;
                        textScrollState = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Drawn after the state update, so the offset used is the one from before this call's
        // step.
        TextPager.drawStringPlain(GameState.graphics, text, color, left, finalTop, 20);
    }

    /**
     * The text goes into the first empty slot only; with all ten slots taken nothing is stored and
     * hasPendingMessage keeps its value.
     */
    final void enqueueMessage(String text) {
        for (int i = 0; i < messageQueue.length; i++) {
            if (messageQueue[i] == null) {
                messageQueue[i] = text;
                hasPendingMessage = true;
                return;
            }
        }
    }

    /**
     * Shows the lowest-indexed queued message in a full-width box each call and removes it while
     * the confirm keys are held; when the scan finds no message, hasPendingMessage is cleared.
     */
    final void showQueuedMessage() {
        for (int i = 0; i < messageQueue.length; i++) {
            if (messageQueue[i] != null) {
                // Box height grows by lineHeight + 1 for each wrapped line after the first, from a
                // base of 30; a two-line message at lineHeight 15 is 46 tall and centred at y 97.
                int boxHeight = 30 + (TextStyle.lineHeight + 1) * (TextPager.wrapText(messageQueue[i], TextStyle.font, 320 - TextStyle.charWidth).length - 1);
                int boxY = 240 - boxHeight >> 1;

                // Viền modal
                ScreenTransition.drawNestedFrames(GameState.graphics, 0, boxY, 320, boxHeight,
                        new int[]{1778207, 14416364});
                // Nền modal
                ScreenTransition.drawNestedFrames(GameState.graphics, 3, boxY + 3,
                        314, boxHeight - 6,
                        new int[]{14416364, 7581604});

                // The wrapped text starts 5 pixels into the box plus half the gap between 20 and
                // lineHeight.
                TextPager.drawWrappedText(GameState.graphics, messageQueue[i], 4600143,
                        320 - (318 - TextStyle.charWidth) + 4 >> 1,
                        boxY + 5 + (20 - TextStyle.lineHeight >> 1),
                        320 - TextStyle.charWidth);

                // This uses the held state rather than a fresh press; clearing input and the
                // wrapped-text state lets the next message start from its beginning.
                if (Director.isKeyHeld(0x4020 | 0x8000)) {
                    TextPager.resetWrappedText();

                    // Xóa entry đã xử lý
                    messageQueue[i] = null;

                    Director.clearInput(1);
                }
                // Returning after the first message means the pending flag is only cleared on a
                // later call that finds the queue empty.
                return;  // Chỉ vẽ 1 thông báo mỗi lần
            }
        }

        // Không còn thông báo
        hasPendingMessage = false;
    }

    /**
     * Opens the detail page for one pair of texts with the top half selected.
     */
    final void openDetailPage(int index) {
        detailPageMode = false;
        detailIndex = index;
        detailVisible = true;
    }

    // Vẽ hai đoạn text buttonLabels[2k] và buttonLabels[2k+1]; đoạn đang chọn được tô nền.
    final void drawDetailPage() {
        // Both halves are wrapped to 312 pixels, the box width 320 less its border and margins.
        String[] topLines = TextPager.wrapText(GameText.buttonLabels[detailIndex << 1],
                TextStyle.font, 312);
        String[] footerLabels = TextPager.wrapText(GameText.buttonLabels[(detailIndex << 1) + 1],
                TextStyle.font, 312);
        // Each line takes lineHeight + 1; two top lines and one bottom line at lineHeight 15 give
        // 33 + 16 + 6 = 55, placing the box at y 92.
        int topHeight = topLines.length * (TextStyle.lineHeight + 1) + 1;
        int lowHeight = footerLabels.length * (TextStyle.lineHeight + 1);
        int boxHeight = topHeight + lowHeight + 6;
        int boxY = 240 - boxHeight >> 1;

        // ── Viền ngoài modal ────────────────────────────────────────────
        ScreenTransition.drawNestedFrames(GameState.graphics, 0, boxY, 320, boxHeight,
                new int[]{1778207, 14416364});
        // ── Nền modal ───────────────────────────────────────────────────
        ScreenTransition.drawNestedFrames(GameState.graphics, 3, boxY + 3, 314, boxHeight - 6,
                new int[]{14416364, 10542272});

        // This colour fills the background of whichever half is selected.
        GameState.graphics.setColor(4826003);

        // The selected half is drawn with outlined text over the fill and the other half with
        // plain drawString in a single colour.
        if (!detailPageMode) {
            // Nền cho đoạn trên
            GameState.graphics.fillRect(5, boxY + 5, 310, topHeight - 2);

            for (int i = 0; i < topLines.length; i++) {
                TextPager.drawOutlinedText(GameState.graphics, topLines[i], 6,
                        boxY + 6 + i * (TextStyle.lineHeight + 1),
                        16776967, 4600143, 20);
            }

            // The unselected bottom half uses the graphics font directly, so the font is set on
            // every line.
            GameState.graphics.setColor(4600143);
            for (int i = 0; i < footerLabels.length; i++) {
                GameState.graphics.setFont(TextStyle.font);
                GameState.graphics.drawString(footerLabels[i], 6,
                        boxY + 2 + topHeight + i * (TextStyle.lineHeight + 1),
                        20);
            }
        } else {
            // Nền cho đoạn dưới
            GameState.graphics.fillRect(5, boxY + 1 + topHeight, 310, lowHeight);

            // Same plain style for the unselected top half, 5 pixels below the box top instead of
            // 6.
            GameState.graphics.setColor(4600143);
            for (int i = 0; i < topLines.length; i++) {
                GameState.graphics.setFont(TextStyle.font);
                GameState.graphics.drawString(topLines[i], 6,
                        boxY + 5 + i * (TextStyle.lineHeight + 1),
                        20);
            }

            for (int i = 0; i < footerLabels.length; i++) {
                TextPager.drawOutlinedText(GameState.graphics, footerLabels[i], 6,
                        boxY + 2 + topHeight + i * (TextStyle.lineHeight + 1),
                        16776967, 4600143, 20);
            }
        }

        // ── Xử lý input ──────────────────────────
        if (Director.isKeyPressed(3332)) {
            // A direction key flips the selected half and ends the call, so a confirm in the same
            // frame is not handled.
            detailPageMode = !detailPageMode;
            return;
        }
        if (Director.isKeyPressed(0x4020 | 0x8000)) {
            // Only detailIndex 0 starts a story script, 33 for the top half and 34 for the bottom;
            // any other index just closes the page.
            switch (detailIndex) {
                case 0:
                    if (!detailPageMode) {
                        ScriptRunner.loadStory(33);
                        break;
                    }
                    ScriptRunner.loadStory(34);
                    break;
                default:
                    break;
            }
            // Closing only clears detailVisible; detailPageMode is reset by the next
            // openDetailPage.
            detailVisible = false;
        }
    }

    /**
     * Starts a full-screen overlay with effectType as the starting frame counter, ignored while
     * another overlay runs.
     */
    final void startEffect(int effectType) {
        // Chỉ bắt đầu hiệu ứng nếu không đang chạy
        if (effectTimer == 0) {
            effectTimer = effectType;
        }
    }

    /**
     * Advances the overlay by one frame per call: starting at 1 it shows lineImages[0] for frames
     * 1 to 3 and lineImages[1] for 4 to 6, then frame 7 falls to the reset; starting at 10 it runs
     * four three-frame layouts of lineImages[2] up to 21 and resets at 22.
     */
    final void drawEffectAnimation() {
        // Chỉ vẽ nếu có hiệu ứng đang chạy
        if (effectTimer != 0) {
            // Starts of 7, 8 or 9, or above 21, match no drawing branch and end the effect on the
            // first call.
            if (effectTimer <= 3) {
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[0], 0, 0);
                effectTimer++;
            } else if (effectTimer <= 6) {
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[1], 0, 0);
                effectTimer++;
            } else if (effectTimer >= 10 && effectTimer <= 12) {
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], 0, 78);
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], 57, 168);
                effectTimer++;
            } else if (effectTimer >= 13 && effectTimer <= 15) {
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], 90, 78);
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], 157, 168);
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], -100, 168);
                effectTimer++;
            } else if (effectTimer >= 16 && effectTimer <= 18) {
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], 57, 78);
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], 0, 168);
                effectTimer++;
            } else if (effectTimer >= 19 && effectTimer <= 21) {
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], -100, 78);
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], 157, 78);
                ScreenTransition.drawImageUnclipped(GameState.graphics, Director.lineImages[2], 30, 168);
                effectTimer++;
            } else {
                // Hết hiệu ứng, reset timer
                effectTimer = 0;
            }
        }
    }

    /**
     * Returns true while flashing so the caller can skip its normal frame; an even counter fills
     * the screen with one colour and an odd counter with the other.
     */
    final boolean updateFlash() {
        if (flashCounter == 0) {
            return false;
        }
        // flashCounter is a byte and only triggerFlash sets it, to 2, so the sequence is one even
        // frame then one odd frame.
        if (flashCounter % 2 == 0) {
            ScreenTransition.fillScreen(GameState.graphics, 16711680);
        } else if (flashCounter % 2 == 1) {
            ScreenTransition.fillScreen(GameState.graphics, 16777215);
        }

        // Reaching 0 makes the next call return false without drawing.
        flashCounter--;
        return true;
    }

    final void triggerFlash() {
        // Restarts a full two-frame flash even if one is in progress.
        flashCounter = 2;
    }

    /**
     * Adds cycles * 2 to both shake counters while keeping their current parity, and replaces the
     * amplitude outright.
     */
    final void startShake(int cycles, int amplitude) {
        // Keeps only the remainder mod 2; shakeX 7 with 3 cycles becomes 1 + 6 = 7.
        GameState.shakeX %= 2;
        GameState.shakeY %= 2;
        int offset = cycles << 1;
        GameState.shakeX += offset;
        GameState.shakeY += offset;
        // The amplitude is overwritten, not added, so a weaker shake started during a stronger one
        // lowers it.
        GameState.shakeAmount = amplitude;
    }

    // Vẽ sprite với gốc toạ độ tại (72, 16).
    final void drawSpriteAt(int x, int y, int spriteId) {
        // Bỏ qua nếu không có dữ liệu sprite
        if (GameState.musterAnim.frames == null) {
            return;
        }
        // Each spriteId reads three entries starting at spriteId * 3: x offset, y offset and
        // frame; id 0 draws frame 14 at (x + 89, y + 135).
        GameState.musterAnim.drawFrame(x + 72 + spriteCoords[spriteId * 3],
                y + 16 + spriteCoords[spriteId * 3 + 1],
                false, false,
                spriteCoords[spriteId * 3 + 2]);
    }

    // Tương tự drawSpriteAt, nhưng vẽ ở toạ độ gốc (không offset).
    final void drawSpriteRaw(int x, int y, int spriteId) {
        // Same lookup as drawSpriteAt without the fixed (72, 16) origin, for callers that already
        // work in screen coordinates.
        if (GameState.musterAnim.frames == null) {
            return;
        }
        // For spriteId 0 this draws frame 14 at (x + 17, y + 119).
        GameState.musterAnim.drawFrame(x + spriteCoords[spriteId * 3],
                y + spriteCoords[spriteId * 3 + 1],
                false, false,
                spriteCoords[spriteId * 3 + 2]);
    }

    final void drawSpriteIndex(int spriteId) {
        // Draws through Director.menuPanel instead of GameState.musterAnim, at the table offsets
        // alone with no caller position.
        if (Director.menuPanel.frames == null) {
            return;
        }
        // Nothing is drawn while that animation has no frames loaded.
        Director.menuPanel.drawFrame(spriteCoords[spriteId * 3],
                spriteCoords[spriteId * 3 + 1],
                false, false,
                spriteCoords[spriteId * 3 + 2]);
    }

    // Dải sương mờ trôi trên nền màn hình tiêu đề, tại độ cao y.
    final void drawMist(int y) {
        // A 16-pixel band across the full 320-pixel width starting at y, filled with the given
        // ARGB value.
        ScreenTransition.fillAlphaRect(GameState.graphics, 0, y, 320, 16, 0x40ffffff);
    }

    final void loadFlowerImages() {
        // Index 0 and 1 match entry types 1 and 2 in entryTable.
        flowerImages[0] = ResourceLoader.loadImage("/UI/flower1.png");
        flowerImages[1] = ResourceLoader.loadImage("/UI/flower2.png");
    }

    // firstLayer = true: vẽ các mục loại 1; false: vẽ các mục loại 2.
    final void drawFlowers(boolean firstLayer) {
        // Called once per layer so type 1 and type 2 entries can be drawn at different depths;
        // every call scans all 400 rows.
        if (!firstLayer) {
            for (int i = 0; i < entryTable.length; i++) {
                if (entryTable[i][0] == 2) {
                    if (isOnScreen(entryTable[i][1], entryTable[i][2])) {
                        // The source x is frame / 2 * 30, so frames 4 and 5 both use the strip at
                        // x 60; the image is flowerImages[1] here because the type is always 2.
                        ScreenTransition.drawClipped(GameState.graphics, flowerImages[entryTable[i][0] - 1], entryTable[i][1], entryTable[i][2],
                                30, 30, (entryTable[i][3] / 2) * 30, 0);
                    }
                }
            }
        } else {
            for (int i = 0; i < entryTable.length; i++) {
                if (entryTable[i][0] == 1) {
                    if (isOnScreen(entryTable[i][1], entryTable[i][2])) {
                        ScreenTransition.drawClipped(GameState.graphics, flowerImages[entryTable[i][0] - 1], entryTable[i][1], entryTable[i][2],
                                30, 30, (entryTable[i][3] / 2) * 30, 0);
                    }
                }
            }
        }
    }

    // Hình kích thước 30x30; nếu hoàn toàn ngoài màn hình 320x240 thì bỏ qua.
    private boolean isOnScreen(int x, int y) {
        // Bounds are inclusive, so a tile at x -30 or x 320 still counts as on screen and is
        // drawn.
        return x + 30 >= 0 && x <= 320 && y + 30 >= 0 && y <= 240;
    }

    /**
     * Splits a value into four digit slots for display, with a latch so only the first value after
     * a reset is kept.
     */
    final void setNumberDisplay(int value, int actorSlot) {
        // Giá trị âm: gán cho mọi chữ số và bỏ trạng thái
        if (value < 0) {
            // A negative value is copied into every slot and clears the latch, ready for the next
            // non-negative value.
            digitValues[0] = value;
            digitValues[1] = value;
            digitValues[2] = value;
            digitValues[3] = value;
            numbersDirty = false;
            return;
        }

        // Once latched, later values are dropped until a negative value resets it.
        if (numbersDirty) {
            return;
        }

        // A negative actorSlot is stored as 0.
        if (actorSlot < 0) {
            numberMax = 0;
        } else {
            numberMax = actorSlot;
        }

        // 4096 gives 6, 9, 0 and 4.
        digitValues[0] = value % 10; // hàng đơn vị
        digitValues[1] = (value / 10) % 10; // hàng chục
        digitValues[2] = (value / 100) % 10; // hàng trăm
        // The thousands slot is not reduced mod 10, so 12345 gives 5, 4, 3 and 12.
        digitValues[3] = (value / 1000); // hàng nghìn

        numbersDirty = true;
    }

    // Vẽ bản đồ nhỏ ở góc trên-phải màn hình (tỉ lệ 1/8).
    final void drawMiniMap() {
        // The map is hidden while paused, during a dialog, with a queued message or with the
        // detail page open.
        if (!miniMapEnabled || GameState.paused || GameState.dialogActive || hasPendingMessage || detailVisible) {
            return;
        }

        // Kích thước tối đa 80x60
        int mapW = 80;
        int mapH = 60;

        // Nếu bản đồ nhỏ hơn, dùng kích thước thực tế
        if (80 > TileMap.getMapWidth() / 8) {
            // One minimap pixel is 8 map pixels; a 480-pixel-wide map gives a 60-pixel-wide
            // minimap instead of 80.
            mapW = TileMap.getMapWidth() / 8;
        }
        if (60 > TileMap.getMapHeight() / 8) {
            mapH = TileMap.getMapHeight() / 8;
        }

        // The window starts 25 pixels left of and 10 above the camera's scaled corner.
        int startX = GameState.cameraX / 8 - 25;
        int startY = GameState.cameraY / 8 - 10;

        // Giới hạn trong biên bản đồ
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        // The window is pushed back inside the map's right and bottom edges; camera x 2000 on a
        // 1600-pixel map gives 225, which is clamped to 200 - 80 = 120.
        if (startX + mapW > TileMap.getMapWidth() / 8) {
            startX = TileMap.getMapWidth() / 8 - mapW;
        }
        if (startY + mapH > TileMap.getMapHeight() / 8) {
            startY = TileMap.getMapHeight() / 8 - mapH;
        }

        // From here on all drawing is relative to the minimap corner, 5 pixels in from the
        // top-right of the screen.
        GameState.graphics.translate(320 - mapW - 5, 5);

        // Draws the visible part of the map at the scaled size before the markers are layered on
        // top.
        TileMap.drawMiniMap(GameState.graphics, startX, startY, mapW, mapH);

        // Vùng camera hiện tại
        ScreenTransition.fillAlphaRect(GameState.graphics, GameState.cameraX / 8 - startX, GameState.cameraY / 8 - startY, 40, 30,
                587202559);

        // Giới hạn vùng vẽ trong minimap
        ScreenTransition.setClipRect(GameState.graphics, 0, 0, mapW, mapH);

        // ── Vẽ các actor ──────────────────────────────
        for (int i = 0; i < GameState.actorCount; i++) {
            // Slots up to GameState.actorCount may be null; those are drawn from their script
            // record instead.
            Actor a = GameState.actors[i];

            if (a != null) {
                // Actors without flags[3], hidden ones and kinds 10, 11, 21 and 22 get no marker.
                if (!a.flags[3] || a.hidden
                        || a.kind == 10 || a.kind == 11
                        || a.kind == 21 || a.kind == 22) {
                    continue;
                }

                // Positions are shifted right by 8 before the 1/8 scaling; linked actors and solid
                // actors use different marker colours and others are not drawn.
                if (a.linked) {
                    GameState.graphics.setColor(65280);
                    GameState.graphics.fillRect((a.xPos >> 8) / 8 - startX - 2, (a.yPos >> 8) / 8 - startY - 4, 4, 5);
                } else if (a.solid) {
                    GameState.graphics.setColor(16711680);
                    GameState.graphics.fillRect((a.xPos >> 8) / 8 - startX - 2, (a.yPos >> 8) / 8 - startY - 4, 4, 5);
                }

            } else {
                // Actor chưa được tạo: đọc từ actorData
                short type = GameState.scriptData[i * GameState.pageSize];

                // Records are pageSize shorts apiece in GameState.scriptData: word 0 is the type,
                // word 2 holds flag bits and words 7 and 8 the position, used without the shift by
                // 8.
                if ((GameState.scriptData[i * GameState.pageSize + 2] & 8) == 0
                        || type == 10 || type == 11
                        || type == 21 || type == 22) {
                    continue;
                }

                // Bits 0x20 and 0x80 together, or bit 0x40 alone, produce the same colour marker;
                // any other combination is skipped.
                if ((GameState.scriptData[i * GameState.pageSize + 2] & 0x20) != 0
                        && (GameState.scriptData[i * GameState.pageSize + 2] & 0x80) != 0) {
                    GameState.graphics.setColor(16711680);
                    GameState.graphics.fillRect(
                            GameState.scriptData[i * GameState.pageSize + 7] / 8 - startX - 2,
                            GameState.scriptData[i * GameState.pageSize + 8] / 8 - startY - 4,
                            4, 5);
                } else if ((GameState.scriptData[i * GameState.pageSize + 2] & 0x40) != 0) {
                    GameState.graphics.setColor(16711680);
                    GameState.graphics.fillRect(
                            GameState.scriptData[i * GameState.pageSize + 7] / 8 - startX - 2,
                            GameState.scriptData[i * GameState.pageSize + 8] / 8 - startY - 4,
                            4, 5);
                }
            }
        }

        // ── Vẽ người chơi (actor 0) ─────────────────────────────────────────
        GameState.graphics.setColor(65280);
        // The player marker is drawn last so it stays on top, one pixel taller than the others.
        GameState.graphics.fillRect(
                (GameState.actors[0].xPos >> 8) / 8 - startX - 2,
                (GameState.actors[0].yPos >> 8) / 8 - startY - 5,
                4, 6);

        // ── Reset transform ──────────────────────────────────────────────
        GameState.graphics.translate(-GameState.graphics.getTranslateX(), -GameState.graphics.getTranslateY());
    }

    /**
     * Draws every live soul centred on its world position minus the camera.
     */
    final void drawSouls() {
        for (int i = 0; i < soulEffects.length; i++) {
            if (soulEffects[i][0] == 0) {
                continue;
            }

            int soulType = soulEffects[i][1];
            // Souls are stored in world pixels, so they move with the map as the camera scrolls.
            int screenX = soulEffects[i][2] - GameState.cameraX; // Tọa độ X màn hình
            int screenY = soulEffects[i][3] - GameState.cameraY; // Tọa độ Y màn hình

            // anchor 3 = canh giữa
            ScreenTransition.drawImageAnchored(GameState.graphics, soulImages[soulType], screenX, screenY, 3);
        }
    }

    final void loadSoulImages() {
        // Loads soul1.png to soul4.png, one per soul type 0 to 3.
        for (int i = 0; i < soulImages.length; i++) {
            soulImages[i] = ResourceLoader.loadImage("/UI/soul" + (i + 1) + ".png");
        }
    }

    /**
     * Claims free slots in index order until count souls exist, stopping early when the 32 slots
     * run out.
     */
    final void spawnSoul(int soulType, int x, int y, int count, int targetId) {
        int spawned = 0;  // Số particle đã tạo

        for (int i = 0; i < soulEffects.length; i++) {
            // Chỉ xử lý slot trống
            if (soulEffects[i][0] != 0) {
                continue;
            }

            // The running count is also the spread direction, so the first eight souls fan out in
            // eight directions; directions above 8 have no movement case and wait in place until
            // homing starts.
            spawned++;

            // Một particle: bay thẳng (state 2); nhiều particle: toả ra trước (state 1)
            int initialState = (count == 1) ? 2 : 1;

            // A single soul homes immediately; several first spread out for four frames.
            soulEffects[i][0] = initialState;
            soulEffects[i][1] = soulType;
            soulEffects[i][2] = x;
            soulEffects[i][3] = y;
            // A count of 0 or less never matches spawned, so every free slot is filled.
            soulEffects[i][4] = spawned;         // hướng toả (1..8)
            soulEffects[i][5] = 4;               // timer giai đoạn toả
            soulEffects[i][6] = 8;               // tốc độ bay ban đầu
            soulEffects[i][7] = targetId;        // actor đích

            // Dừng khi tạo đủ số lượng
            if (spawned == count) {
                // Returning here leaves later free slots untouched.
                return;
            }
        }
    }

    final void resetSouls() {
        // Every slot is zeroed, which also makes its state 0, free.
        for (int i = 0; i < soulEffects.length; i++) {
            GameData.fillInts(soulEffects[i], 0);
        }
    }

    /**
     * Moves each live soul one step, then checks it against its target actor's bounds and applies
     * its effect on contact, freeing the slot.
     */
    final void updateSouls() {
        for (int i = 0; i < soulEffects.length; i++) {
            // Bỏ qua slot trống
            if (soulEffects[i][0] == 0) {
                continue;
            }

            switch (soulEffects[i][0]) {
                // ── STATE 1: toả ra ────────
                case 1: {
                    // With the timer at 4 the soul moves four times, 32 pixels straight or 24 on
                    // each axis diagonally, waits three calls while the timer falls to -3, then
                    // switches to homing.
                    if (soulEffects[i][5] <= -3) {
                        soulEffects[i][0] = 2;
                        break;
                    }

                    // The countdown below zero is the pause after spreading out.
                    if (soulEffects[i][5] <= 0) {
                        soulEffects[i][5]--;

                    } else { // Di chuyển theo 8 hướng
                        // Directions 1 to 4 move 8 pixels along one axis; 5 to 8 move 6 pixels on
                        // both axes.
                        switch (soulEffects[i][4]) {
                            case 1:
                                soulEffects[i][3] -= 8;
                                break;
                            case 2:
                                soulEffects[i][3] += 8;
                                break;
                            case 3:
                                soulEffects[i][2] -= 8;
                                break;
                            case 4:
                                soulEffects[i][2] += 8;
                                break;
                            case 5:
                                soulEffects[i][3] += 6;
                                soulEffects[i][2] -= 6;
                                break;
                            case 6:
                                soulEffects[i][3] += 6;
                                soulEffects[i][2] += 6;
                                break;
                            case 7:
                                soulEffects[i][3] -= 6;
                                soulEffects[i][2] += 6;
                                break;
                            case 8:
                                soulEffects[i][3] -= 6;
                                soulEffects[i][2] -= 6;
                                break;
                            default:
                                break;
                        }
                        soulEffects[i][5]--;  // Giảm timer
                    }
                    break;
                } // ── STATE 2: bay về actor đích ───────────────
                case 2: {
                    // The aim point is the actor's x and its y plus half the bounds' top value,
                    // using the actor's shifted position.
                    int[] deltaXY = RandomUtil.stepToward(
                            GameState.actors[soulEffects[i][7]].xPos >> 8,
                            (GameState.actors[soulEffects[i][7]].yPos >> 8) + GameState.actors[soulEffects[i][7]].getBounds(false)[1] / 2,
                            soulEffects[i][2],
                            soulEffects[i][3],
                            soulEffects[i][6]
                    );

                    soulEffects[i][2] += deltaXY[0];
                    soulEffects[i][3] += deltaXY[1];

                    // Tăng tốc độ bay (tối đa 30)
                    if (soulEffects[i][6] < 30) {
                        // Speed starts at 8 and grows 2 per call, reaching the cap of 30 after 11
                        // homing steps.
                        soulEffects[i][6] += 2;
                    }
                    break;
                }
                default:
                    break;
            }

            // ── Kiểm tra va chạm với actor đích ────────────────
            int actorX = GameState.actors[soulEffects[i][7]].xPos >> 8;
            int actorY = GameState.actors[soulEffects[i][7]].yPos >> 8;

            // Bounds entries 0 and 2 are horizontal limits and 1 and 3 vertical limits relative to
            // the actor position; being inside all four counts as contact.
            boolean collision = !(soulEffects[i][3] > actorY + GameState.actors[soulEffects[i][7]].getBounds(false)[3]
                    || soulEffects[i][3] < actorY + GameState.actors[soulEffects[i][7]].getBounds(false)[1]
                    || soulEffects[i][2] > actorX + GameState.actors[soulEffects[i][7]].getBounds(false)[2]
                    || soulEffects[i][2] < actorX + GameState.actors[soulEffects[i][7]].getBounds(false)[0]);

            // The slot is freed before the effect is applied.
            if (collision) {
                soulEffects[i][0] = 0;

                // Áp dụng hiệu ứng theo loại
                switch (soulEffects[i][1]) {
                    // Type 0 raises rank, 1 restores MP, 2 raises morale, each by 1; unknown types
                    // are simply removed.
                    case 0:
                        GameData.rankUp(1);
                        break;
                    case 1:
                        GameData.restoreMp(0, 1);
                        break;
                    case 2:
                        GameData.raiseMorale(1);
                        break;
                    // Type 3 puts the target actor into action 3 and marks it targeted.
                    case 3: {
                        int tid = soulEffects[i][7];
                        GameState.actors[tid].setAction(3, true);
                        GameState.actors[tid].targeted = true;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Records a combo hit: stamps the time, counts it, updates the best combo and starts the short
     * overlay.
     */
    final void countComboHit() {
        lastComboTime = System.currentTimeMillis();

        comboCount++;
        comboBounce = 0;

        // GameData.maxCombo < 0 thì không cập nhật
        if (GameData.maxCombo >= 0 && comboCount > GameData.maxCombo) {
            // A negative GameData.maxCombo is never overwritten, so recording stays off while it
            // is negative.
            GameData.maxCombo = comboCount;
        }

        // From 100 hits onward this copy runs again on every further hit while power mode is off.
        if (comboCount >= 100 && !GameData.isPowerMode()) {
            GameState.actors[0].copyTo(0, 4, 29, 2);
        }

        // Starts the six-frame overlay at frame 1, ignored while an overlay is still running.
        startEffect(1);
    }

    // Xử lý input cho menu chính (5 dòng, lên/xuống quay vòng).
    final void handleMainMenuInput() {
        // Huỷ: quay lại mode 7
        if (Director.isKeyPressed(65536)) {
            // Cancel resets both indices, clears the pager and reloads actor images before
            // switching GameState.state to 7.
            menuIndex = 0;
            selectedSlot = 0;
            TextPager.clearPages(false);
            Director.reloadActorImages();
            TileMap.unloaded = false;
            GameState.state = 7;
            return;
        }

        // Chọn: vào submodule tương ứng
        if (Director.isKeyPressed(0x4020 | 0x8000)) {
            // Confirm maps rows 0 to 4 to subChoice 1 to 5, which selects the sub-panel.
            GameState.subChoice = menuIndex + 1;
            Director.clearInput(0);
            return;
        }

        // Up from row 0 wraps to row 4 and down from row 4 wraps to 0.
        if (Director.isKeyPressed(5140)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 4;
                return;
            }
        } else if (Director.isKeyPressed(10560)) {
            // Any direction press moves exactly one row.
            menuIndex++;
            if (menuIndex > 4) {
                menuIndex = 0;
            }
        }
    }

    /**
     * Draws the main menu panel: backdrop, action icons, a region map with a stage marker, and tab
     * sprites that follow menuIndex; the two parameters are not read.
     */
    final void drawStatsPanel(int unused1, int unused2) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, Director.splashImages[2], 72, 16);

        host.drawActionIcons(true, true);

        ScreenTransition.drawNestedFrames(GameState.graphics, 87, 30, 145, 103, new int[]{4278645, 14416364, 10542272});
        // stageId holds the region in its hundreds and the stage from 1 up below; stageId 305
        // gives region 3 and stage index 4.
        int region = GameState.stageId / 100;
        int stageIndex = GameState.stageId % 100 - 1;
        // The region map sprite is region + 4; region 1 draws sprite 5.
        drawSpriteAt(0, 0, region + 5 - 1);
        // Only regions 2 and up have a tabCoords row, so region 1 draws no stage marker.
        if ((region - 2) >= 0) {
            drawSpriteAt(tabCoords[region - 2][stageIndex << 1], tabCoords[region - 2][(stageIndex << 1) + 1], 57);
        }

        drawSpriteAt(0, 0, 0);
        // Tab highlight sprites move 28 pixels per row, and sprite 12 + menuIndex shows the label
        // for the current row.
        drawSpriteAt(menuIndex * 28, 0, 1);
        drawSpriteAt(0, 0, 2);
        drawSpriteAt(menuIndex * 28, 0, 3);
        drawSpriteAt(0, 0, 4);
        drawSpriteAt(0, 0, 12 + menuIndex);
    }

    /**
     * Draws the character status panel with level, gold, stats and bars for experience, HP, MP and
     * morale; the two parameters are not read.
     */
    final void drawSelectionPanel(int unused1, int unused2) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, Director.splashImages[2], 72, 16);
        GameState.graphics.setColor(6852712);
        GameState.graphics.fillRect(88, 92, 142, 51);

        GameState.graphics.setColor(8239796);
        GameState.graphics.fillRect(151, 65, 79, 26);

        host.drawActionIcons(false, true);
        drawSpriteAt(0, 0, 17);

        ScreenTransition.resetClip(GameState.graphics);
        GameState.graphics.setColor(7904823);
        GameState.graphics.fillRect(118, 156, 36, 4);
        GameState.graphics.fillRect(184, 176, 36, 4);
        GameState.graphics.fillRect(118, 176, 36, 4);
        GameState.graphics.fillRect(184, 156, 36, 4);

        // The last drawDigits argument varies between 0, 1 and 2 for the different number
        // positions in this panel.
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getLevel(0), 202, 53, 7, 7, 2);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.gold, 164, 208, 7, 7, 2);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getAttack(0), 135, 151, 7, 7, 2);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getDefense(0), 135, 171, 7, 7, 2);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getMagic(0), 201, 151, 7, 7, 2);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getCritChance(0), 201, 171, 7, 7, 2);

        // exp
        ScreenTransition.drawClipped(GameState.graphics, Director.moneyDigits, 187, 83, 7, 7, 70, 0);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getExp(0), 186, 83, 7, 7, 1);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.expToNextLevel(0), 195, 83, 7, 7, 0);
        // reduce is the unfilled part of a 48-pixel bar drawn from its right end; 30 of 120
        // experience gives 48 - 12 = 36 pixels starting at x 191.
        int reduce = 48 - 48 * GameData.getExp(0) / GameData.expToNextLevel(0);
        ScreenTransition.drawNestedFrames(GameState.graphics, 227 - reduce, 71, reduce, 7, new int[]{2566144, 1199214});

        // hp
        ScreenTransition.drawClipped(GameState.graphics, Director.moneyDigits, 167, 101, 7, 7, 70, 0);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getHp(0), 166, 101, 7, 7, 1);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getMaxHp(0), 175, 101, 7, 7, 0);
        // HP and MP bars are 98 pixels; 49 of 98 HP leaves a 49-pixel cover starting at x 167.
        reduce = 98 - 98 * GameData.getHp(0) / GameData.getMaxHp(0);
        ScreenTransition.drawNestedFrames(GameState.graphics, 216 - reduce, 93, reduce, 7, new int[]{2566144, 1199214});

        // mp
        ScreenTransition.drawClipped(GameState.graphics, Director.moneyDigits, 167, 117, 7, 7, 70, 0);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getMp(0), 166, 117, 7, 7, 1);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getMaxMp(0), 175, 117, 7, 7, 0);
        reduce = 98 - 98 * GameData.getMp(0) / GameData.getMaxMp(0);
        ScreenTransition.drawNestedFrames(GameState.graphics, 216 - reduce, 109, reduce, 7, new int[]{2566144, 1199214});

        // morale (tối đa 50)
        ScreenTransition.drawClipped(GameState.graphics, Director.moneyDigits, 167, 133, 7, 7, 70, 0);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getMorale(), 166, 133, 7, 7, 1);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, 50, 175, 133, 7, 7, 0);
        // Morale is drawn against a fixed maximum of 50.
        reduce = 98 - 98 * GameData.getMorale() / 50;
        ScreenTransition.drawNestedFrames(GameState.graphics, 216 - reduce, 125, reduce, 7, new int[]{2566144, 1199214});
    }

    /**
     * Handles keys for the equipment slot screen: at subChoice 20 it runs the slot's action menu,
     * otherwise it moves between four slots and opens the menu or the item list.
     */
    final void drawDetailMenu() {
        // 20 is the menu level reached by multiplying subChoice by 10 when a filled slot is
        // confirmed.
        if (GameState.subChoice == 20) {

            // ── Menu thao tác ─────────────────────────────
            switch (drawOptionMenu(GameState.graphics, new String[]{"Ngọc thạch",
                "Dỡ bỏ",
                "Hủy bỏ tất cả",
                "Quay lại"}, 0, 0, true)) {
                // Cancel goes up one level, 20 to 2.
                case -2:
                    GameState.subChoice /= 10;
                    return;
                // The first option goes one level deeper, 20 to 200.
                case 0:
                    GameState.subChoice *= 10;
                    return;

                // Removing puts the item back into the inventory, empties the slot and recomputes
                // the dominant element.
                case 1:
                    GameData.addItemOfId(GameData.equipped[0][selectedSlot], 1);
                    GameData.equipped[0][selectedSlot] = -1;
                    pickDominantElement();
                    break;

                // Removing all returns each filled slot's item and recomputes the element once at
                // the end.
                case 2:
                    for (int i = 0; i < GameData.equipped[0].length; i++) {
                        if (GameData.equipped[0][i] >= 0) {
                            GameData.addItemOfId(GameData.equipped[0][i], 1);
                            GameData.equipped[0][i] = -1;
                        }
                    }
                    pickDominantElement();
                    break;

                // Back does nothing except leave the menu via the division below.
                case 3:
                    break;

                // -1, no decision yet, keeps subChoice at 20 so the menu stays open next frame.
                default:
                    return;
            }
            // Ẩn menu
            GameState.subChoice /= 10;
            return;
        }

        // ── Xử lý input ──────────────────────────────────────
        if (Director.isKeyPressed(65536)) {
            // Cancel leaves the screen entirely by setting subChoice to 0.
            TextPager.clearPages(false);
            GameState.subChoice = 0;
            return;
        }
        if (Director.isKeyPressed(0x8000 | 0x4020)) {
            // A filled slot opens its action menu; an empty slot jumps two levels down, for
            // example 2 to 200, straight to the item list.
            if (GameData.equipped[0][selectedSlot] >= 0) {
                GameState.subChoice *= 10; // Hiện menu thao tác
                return;
            }
            GameState.subChoice *= 100;
            TextPager.clearPages(false);
            return;
        }
        // Each direction key selects one fixed slot rather than moving relative to the current
        // one.
        if (Director.isKeyPressed(1028)) {
            TextPager.clearPages(false);
            selectedSlot = 0;
            return;
        }
        if (Director.isKeyPressed(2304)) {
            TextPager.clearPages(false);
            selectedSlot = 1;
            return;
        }
        if (Director.isKeyPressed(4112)) {
            TextPager.clearPages(false);
            selectedSlot = 2;
            return;
        }
        if (Director.isKeyPressed(8256)) {
            TextPager.clearPages(false);
            selectedSlot = 3;
        }
    }

    /**
     * Draws the equipment screen for the four slots of GameData.equipped[0], the description of
     * the selected slot, and the action menu when subChoice is 20; the two parameters are not
     * read.
     */
    final void drawItemInfo(int unused1, int unused2) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, Director.splashImages[2], 72, 16);

        host.drawActionIcons(true, true);

        drawSpriteAt(0, 0, 23);
        drawSpriteAt(0, 0, 24 + selectedSlot);

        // An empty slot, stored as a negative id, shows a placeholder instead of a description.
        if (GameData.equipped[0][selectedSlot] >= 0) {
            drawCenteredText(GameData.describeItem(GameData.equipped[0][selectedSlot], 0, false, true), 126, 44, 134);
        } else {
            drawCenteredText("Không chuyển vào.", 126, 44, 134);
        }

        // Marker positions per slot index, in the same order as the four slot keys in
        // drawDetailMenu.
        int px[] = {66, 66, 31, 102};
        int py[] = {43, 78, 61, 61};
        for (int i = 0; i < GameData.equipped[0].length; i++) {
            if (GameData.equipped[0][i] >= 0) {
                // Only the first flag found, in the order 0x80, 0x100, 0x200, 0x400, picks the
                // marker sprite 29 to 32; items with none of these get no marker.
                int elements = GameData.getItemFlags(GameData.equipped[0][i]);
                if ((elements & 0x0080) != 0) {
                    drawSpriteAt(px[i], py[i], 29);
                } else if ((elements & 0x0100) != 0) {
                    drawSpriteAt(px[i], py[i], 30);
                } else if ((elements & 0x0200) != 0) {
                    drawSpriteAt(px[i], py[i], 31);
                } else if ((elements & 0x0400) != 0) {
                    drawSpriteAt(px[i], py[i], 32);
                }
            }
        }

        // Menu thao tác
        if (GameState.subChoice == 20) {
            // Draw-only pass of the same menu whose keys drawDetailMenu handles; the option list
            // must match there so indices line up.
            drawOptionMenu(GameState.graphics, new String[]{"Ngọc thạch",
                "Dỡ bỏ",
                "Hủy bỏ tất cả",
                "Quay lại"}, 176, 78, false);
        }
    }

    /**
     * Draws the equipable item list, type 0, with the element marker and a side-scrolling
     * description for the focused entry; the two parameters are not read.
     */
    final void drawEquipListPanel(int unused1, int unused2) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, Director.splashImages[2], 72, 16);

        host.drawActionIcons(true, true);

        ScreenTransition.drawNestedFrames(GameState.graphics, 89, 88, 140, 24, new int[]{4278645, 8239796});

        drawSpriteAt(0, 0, 28);

        // The focused entry id comes from the shared scroll index, so the marker and label follow
        // the list focus.
        int elements = GameData.getItemFlags(GameData.getEntryId(0, getScrollIndex()));

        if ((elements & 0x0080) != 0) {
            drawSpriteAt(66, 42, 29);
        } else if ((elements & 0x0100) != 0) {
            drawSpriteAt(66, 42, 30);
        } else if ((elements & 0x0200) != 0) {
            drawSpriteAt(66, 42, 31);
        } else if ((elements & 0x0400) != 0) {
            drawSpriteAt(66, 42, 32);
        }

        // The last two arguments are not read by drawItemList.
        drawItemList(GameState.graphics, 0, GameData.getItemCount(), 87, 113, 145, 78);

        // The description is wider than the 136-pixel box in many cases, which the scrolling label
        // handles by running the text back and forth.
        drawScrollingLabel(
                GameData.describeItem(GameData.getEntryId(0, getScrollIndex()),
                        0, false, false), 91, 88, 136, 24, 4600143);
    }

    // Cộng điểm theo cờ 0x80/0x100/0x200/0x400 của 4 ô, chọn phase theo nhóm điểm cao nhất.
    final void pickDominantElement() {
        // Each total is the sum of GameData.getPrice over equipped items of that element.
        int FIRE = 0;
        int WATER = 0;
        int EARTH = 0;
        int WIND = 0;

        for (int i = 0; i < 4; i++) {
            // Masking with 0x0780 keeps the four element bits; an item with two of them set, or
            // none, matches no case and adds nothing.
            switch (GameData.getItemFlags(GameData.equipped[0][i]) & 0x0780) {

                case 0x0080:
                    FIRE += GameData.getPrice(GameData.equipped[0][i]);
                    break;

                case 0x0100:
                    WATER += GameData.getPrice(GameData.equipped[0][i]);
                    break;

                case 0x0200:
                    EARTH += GameData.getPrice(GameData.equipped[0][i]);
                    break;

                case 0x0400:
                    WIND += GameData.getPrice(GameData.equipped[0][i]);
                    break;

                default:
                    break;
            }
        }

        // Tất cả bằng 0
        if (FIRE + WATER + EARTH + WIND == 0) {
            // With no scoring items the phase is 4 and actor 5 is set to kind 58.
            GameData.phase = 4;
            GameState.actors[5].setKind(54 + GameData.phase, 0);
            return;
        }

        // Highest of the four totals; the checks below then record which elements reach it.
        int maxScore = Math.max(Math.max(FIRE, WATER), Math.max(EARTH, WIND));

        int tieCount = 0; // Số nhóm có điểm = max

        // When exactly one element has the top score its phase wins: fire 2, water 0, earth 1,
        // wind 3.
        if (FIRE == maxScore) {
            GameData.phase = 2;
            tieCount++;
        }
        if (WATER == maxScore) {
            GameData.phase = 0;
            tieCount++;
        }
        if (EARTH == maxScore) {
            GameData.phase = 1;
            tieCount++;
        }
        if (WIND == maxScore) {
            GameData.phase = 3;
            tieCount++;
        }

        // Hoà điểm
        if (tieCount > 1) {
            // Any tie falls back to phase 3; fire 50 and earth 50 give phase 3.
            GameData.phase = 3;
        }

        // Actor 5's kind is 54 + phase, from 54 to 58.
        GameState.actors[5].setKind(54 + GameData.phase, 0);
    }

    /**
     * Draws the bag screen for the current tab and, in order of priority, the info popup, the
     * use-item confirmation or the focused item's description; the two parameters are not read.
     */
    final void drawBagPanel(int unused1, int unused2) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, Director.splashImages[2], 72, 16);

        host.drawActionIcons(true, true);

        drawSpriteAt(0, 0, 58 + currentTab);

        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.gold, 164, 208, 7, 7, 2);

        // Tabs 0, 1 and 2 list items, buffs and equipment with their own counts; any other value
        // draws no list.
        int tab = currentTab;
        switch (tab) {
            case 0:
                drawItemList(GameState.graphics, tab, GameData.getItemCount(), 87, 109, 145, 78);
                break;
            case 1:
                drawItemList(GameState.graphics, tab, GameData.getBuffCount(), 87, 109, 145, 78);
                break;
            case 2:
                drawItemList(GameState.graphics, tab, GameData.getEquipCount(), 87, 109, 145, 78);
                break;
            default:
                break;
        }

        // While the popup from showNotice is open it takes over the rest of the frame.
        if (GameState.dialogActive) {
            drawInfoPopup(176);
            return;
        }

        // 30 is the confirmation level for using the focused buff, entry type 1.
        if (GameState.subChoice == 30) {
            int choice;
            if ((choice = drawConfirmDialog("Sử dụng"
                    + GameData.getItemName(GameData.getEntryId(1, getScrollIndex())) + "?",
                    "Đồng ý",
                    "Không")) == 1) {
                // The item is used on character 0 by its entry id.
                GameData.useItem(0, GameData.getEntryId(1, getScrollIndex()));

                // Resets the shared scroll when the focused index is past the buff count after
                // use.
                if (getScrollIndex() > GameData.getBuffCount()) {
                    resetScroll();
                }

                // Back to level 3, and showNotice opens the popup that the dialogActive check
                // shows next frame.
                GameState.subChoice /= 10;
                showNotice("Thành công");

                TextPager.clearPages(false);
                return;
            }
            // Declining or cancelling goes back to level 3 without using anything.
            if (choice == 2) {
                GameState.subChoice /= 10;
                TextPager.clearPages(false);
            }
            return;
        }

        // A negative entry id means there is no entry at the focused index, so a per-tab
        // placeholder is shown.
        if (GameData.getEntryId(tab, getScrollIndex()) < 0) {
            drawCenteredText(
                    new String[]{"Không có thông tin về yếu tố thành phần",
                        "Không có thông tin về công cụ",
                        "Không có thông tin về nguyên vật liệu"
                    }[tab], 122, 48, 49);
            return;
        }

        // Otherwise the focused entry's description is shown in the 122 by 48 area at y 49.
        drawCenteredText(GameData.describeItem(GameData.getEntryId(tab, getScrollIndex()), 0, true, true), 122, 48, 49);
    }

    /**
     * Handles the skill screen keys: cancel leaves, up and down pick one of two skills, and
     * holding fire spends rank points on the chosen skill.
     */
    final void handleSkillInput() {
        // Quay lại
        if (Director.isKeyPressed(65536)) {
            // Cancel returns straight to the main menu, subChoice 0.
            TextPager.clearPages(false);
            GameState.subChoice = 0;
            return;
        }

        // Selection clamps to 0..1 and each move clears the pager so the new description starts
        // from its first page.
        if (Director.isKeyPressed(5140)) {
            listIndex -= 1;
            if (listIndex < 0) {
                listIndex = 0;
            }

            TextPager.clearPages(false);
            return;

        } else if (Director.isKeyPressed(10560)) {
            listIndex += 1;
            if (listIndex > 1) {
                listIndex = 1;
            }

            TextPager.clearPages(false);
            return;
        }

        // Each call while fire is held and GameData.canRankDown(1) allows it spends one rank point
        // for one point of progress on the selected skill.
        if (Director.isFireHeld(false) && GameData.canRankDown(1)) {
            GameData.rankDown(1);
            GameData.addSkillProgress(0, listIndex, 1);
        }
    }

    /**
     * Draws the skill screen: a highlight card for the selected skill, the rank, levels and
     * progress bars for both skills and the selected skill's description; the two parameters are
     * not read.
     */
    final void drawSkillPanel(int unused1, int unused2) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, Director.splashImages[2], 72, 16);

        GameState.graphics.setColor(6852712);
        GameState.graphics.fillRect(88, 55, 142, 88);

        // Thẻ đang chọn
        ScreenTransition.drawNestedFrames(GameState.graphics, 89, 56 + 42 * listIndex, 140, 44,
                new int[]{1199214, 8239796});

        // Action icons are drawn over the card highlight and before the skill sprite 18 +
        // listIndex.
        host.drawActionIcons(true, true);
        drawSpriteAt(0, 0, 18 + listIndex);

        // The rank shown here is what handleSkillInput spends.
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getRank(), 132, 45, 7, 7, 0);

        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getSkillLevel(0, 0), 165, 62, 7, 7, 2);

        ScreenTransition.drawClipped(GameState.graphics, Director.moneyDigits, 156, 86, 7, 7, 70, 0);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getSkillProgress(0, 0), 155, 86, 7, 7, 1);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getSkillMaxProgress(0, 0), 164, 86, 7, 7, 0);

        // Progress bars are 98 pixels with the unfilled part drawn from x 208 leftward; 25 of 50
        // progress leaves 49 pixels from x 159.
        int reduce = 98 - 98 * GameData.getSkillProgress(0, 0) / GameData.getSkillMaxProgress(0, 0);
        ScreenTransition.drawNestedFrames(GameState.graphics, 208 - reduce, 78, reduce, 7, new int[]{2566144, 1199214});

        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getSkillLevel(0, 1), 165, 105, 7, 7, 2);

        ScreenTransition.drawClipped(GameState.graphics, Director.moneyDigits, 156, 128, 7, 7, 70, 0);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getSkillProgress(0, 1), 155, 128, 7, 7, 1);
        ScreenTransition.drawDigits(GameState.graphics, Director.moneyDigits, GameData.getSkillMaxProgress(0, 1), 164, 128, 7, 7, 0);

        reduce = 98 - 98 * GameData.getSkillProgress(0, 1) / GameData.getSkillMaxProgress(0, 1);
        ScreenTransition.drawNestedFrames(GameState.graphics, 208 - reduce, 120, reduce, 7, new int[]{2566144, 1199214});

        // The description of the selected skill pages itself through drawCenteredText.
        drawCenteredText(GameData.describeSkill(0, listIndex), 142, 42, 144);
    }

    /**
     * Draws the quest screen with the current quest description in the paged box; the two
     * parameters are not read.
     */
    final void drawQuestPanel(int unused1, int unused2) {
        ScreenTransition.drawImageUnclipped(GameState.graphics, Director.splashImages[2], 72, 16);

        host.drawActionIcons(false, true);

        drawSpriteAt(0, 0, 20);
        // This reads GameData.selectedSlot, not this class's selectedSlot; a negative value shows
        // the no-quest text.
        if (GameData.selectedSlot >= 0) {
            drawPagedTextBox("Nội dung nhiệm vụ:" + GameData.getStageAbout(GameData.selectedSlot), 122, 136, 98, 53);
            return;
        }
        drawPagedTextBox("Không hoàn thành nhiệm vụ", 122, 136, 98, 53);
    }

    /**
     * Spawns one projectile of flightType every tenth call and moves and animates all live ones,
     * retiring those that leave the screen.
     */
    final void updateProjectiles(int flightType) {
        // ── Sinh vật thể mới ─────────────────────────────────
        spawnTimer++;

        // Every tenth call exactly one free slot is filled; with all 30 slots busy the spawn is
        // skipped.
        if (spawnTimer == 10) {
            // The start x is a random value shifted left by 6, so always a multiple of 64.
            int startX = RandomUtil.randomNonNegative(5) << 6;

            // Tìm slot trống
            for (int i = 0; i < projectiles.length; i++) {
                // A flightType of 0 writes the fields but leaves the slot marked free.
                if (projectiles[i][0] == 0) {
                    projectiles[i][0] = flightType;
                    projectiles[i][1] = startX;
                    projectiles[i][2] = 0;
                    projectiles[i][3] = 0;

                    switch (flightType) {
                        // Type 1 starts 160 pixels further right and moves 6 left and 4 up per
                        // call.
                        case 1:
                            projectiles[i][1] += 160;
                            projectiles[i][4] = -6;
                            projectiles[i][5] = -4;
                            break;
                        case 2:
                            projectiles[i][4] = -4;
                            projectiles[i][5] = -8;
                            break;
                        // Types 3 and 4 get up to 64 more pixels of random x, a horizontal speed
                        // from randomBelow(2), and rise 4 per call.
                        case 3:
                        case 4:
                            projectiles[i][1] += RandomUtil.randomNonNegative(64);
                            projectiles[i][4] = RandomUtil.randomBelow(2);
                            projectiles[i][5] = -4;
                            break;
                        default:
                            break;
                    }
                    // Every spawn starts at y 240, the bottom edge, and rises from there.
                    projectiles[i][6] = 240;
                    break;
                }
            }
            // The counter restarts even when no slot was free.
            spawnTimer = 0;
        }

        // ── Cập nhật các vật thể đang bay ─────────────────
        for (int i = 0; i < projectiles.length; i++) {
            // Slots with type 0 or below are skipped.
            if (projectiles[i][0] <= 0) {
                continue; // Bỏ qua slot trống
            }

            // Loại bỏ khi ra khỏi màn hình
            if (projectiles[i][5] < 0) {
                // A rising object is retired once it is fully past the left or top edge, using the
                // width and height of its current frame.
                if (projectiles[i][1] < -getProjectileStat(projectiles[i][0], projectiles[i][2], 0) || projectiles[i][6] < -getProjectileStat(projectiles[i][0], projectiles[i][2], 1)) {
                    projectiles[i][0] = 0;
                    continue;
                }
            } else {
                // An object not moving up is retired once its corner passes x 320 or y 240.
                if (projectiles[i][1] > 320 || projectiles[i][6] > 240) {
                    projectiles[i][0] = 0;
                    continue;
                }
            }

            // Movement is applied after the bounds check, so a retired object never takes the
            // extra step.
            projectiles[i][1] += projectiles[i][4];
            projectiles[i][6] += projectiles[i][5];

            // ── Frame hoạt hình ────────────────────────
            int maxFrame = getProjectileStat(projectiles[i][0], projectiles[i][2], 4);
            int frameDelay = getProjectileStat(projectiles[i][0], projectiles[i][2], 5);
            int nextType = getProjectileStat(projectiles[i][0], projectiles[i][2], 6);

            // The frame advances when the timer exceeds frameDelay; a delay of 3 changes frame
            // every 4 calls.
            projectiles[i][3]++;
            // Frame stats were read before advancing, so lastFrame and nextType are taken from the
            // frame being left.
            if (projectiles[i][3] > frameDelay) {
                projectiles[i][2]++;
                projectiles[i][3] = 0;
                // Hết hoạt hình thì đổi sang loại tiếp theo
                if (projectiles[i][2] > maxFrame) {
                    projectiles[i][2] = 0;
                    // Running past the last frame switches to nextType from frame 0: type 1, six
                    // frames at 4 calls each, becomes type 2 after 24 calls, and type 2 then loops
                    // on itself.
                    projectiles[i][0] = nextType;
                }
            }
        }
    }

    /**
     * getProjectileStat — mỗi hàng: [width, height, srcX, srcY, lastFrame,
     * frameDelay, nextType, imageIndex]
     */
    private static int getProjectileStat(int flightType, int frame, int statType) {
        // Rows are indexed by frame, so frame must stay below the row count for the type; any type
        // other than 1 to 4 returns 0 for every stat.
        int[][] table;
        switch (flightType) {
            case 1:
                table = new int[][]{
                    {30, 9, 0, 0, 5, 3, 2, 0},
                    {26, 19, 30, 0, 5, 3, 2, 0},
                    {12, 28, 56, 0, 5, 3, 2, 0},
                    {31, 15, 68, 0, 5, 3, 2, 0},
                    {29, 7, 99, 0, 5, 3, 2, 0},
                    {24, 23, 128, 0, 5, 3, 2, 0}
                };
                break;
            case 2:
                table = new int[][]{
                    {10, 6, 0, 22, 3, 4, 2, 0},
                    {14, 6, 10, 22, 3, 4, 2, 0},
                    {10, 5, 24, 22, 3, 4, 2, 0},
                    {5, 2, 36, 22, 3, 4, 2, 0}
                };
                break;
            case 3:
                table = new int[][]{
                    {15, 15, 0, 0, 0, 0, 3, 1}
                };
                break;
            case 4:
                table = new int[][]{
                    {15, 15, 15, 0, 0, 0, 4, 1}
                };
                break;
            default:
                return 0;
        }
        // Types 3 and 4 have one row with lastFrame 0 and delay 0, so they reset to frame 0 every
        // call and keep their type.
        return table[frame][statType];
    }

    /**
     * Draws each live projectile's current frame at its screen position, without camera offset.
     */
    final void drawProjectiles() {
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][0] == 0) {
                continue; // Bỏ qua slot trống
            }

            int px = projectiles[i][1];
            int py = projectiles[i][6];

            // Width, height and the source corner all come from the stat row of the current type
            // and frame.
            int srcW = getProjectileStat(projectiles[i][0], projectiles[i][2], 0);
            int srcH = getProjectileStat(projectiles[i][0], projectiles[i][2], 1);
            int srcX = getProjectileStat(projectiles[i][0], projectiles[i][2], 2);
            int srcY = getProjectileStat(projectiles[i][0], projectiles[i][2], 3);
            int imgId = getProjectileStat(projectiles[i][0], projectiles[i][2], 7);

            // Column 7 picks the sheet in Director.cgImages: image 0 for types 1 and 2, image 1
            // for types 3 and 4.
            ScreenTransition.drawClipped(GameState.graphics,
                    Director.cgImages[imgId],
                    px, py,
                    srcW, srcH,
                    srcX, srcY);
        }
    }
}
