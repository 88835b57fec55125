package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cac ham ve tien ich (clip, anh, chu so, hinh chu nhat) va cac hieu ung
 * chuyen canh cho man hinh 320x240.
 */
public final class ScreenTransition {

    private static int zoomLevel = 0;
    private static int tableSize = 360;
    private static int halfTableSize;         // half of the table size
    private static short[] sineTable = null;  // sin lookup table, scaled to 1024

    /**
     * Ve image co clip rieng (x, y, w, h).
     * Gan clip tai (x, y), drawImage voi offset (x-srcX, y-srcY), sau do dat lai clip toan man hinh.
     */
    public static final void drawClipped(Graphics graphics, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        graphics.setClip(x, y, w, h);
        // Anchor 20 is TOP|LEFT. Example: x = 10 and srcX = 32 draw the image at −22, so source
        // column 32 appears at screen x 10.
        graphics.drawImage(image, x - srcX, y - srcY, 20);
        // Reset clip toan man hinh
        setClipRect(graphics, 0, 0, 320, 240);
    }

    /**
     * Ve icon ben duoi man hinh tai vi tri x, clip 18x19 tai (x, 191).
     * Anh duoc ve lat ngang (transform 2).
     * Only x is read; y, w, h, srcX and srcY are ignored.
     */
    public static final void drawBottomIcon(Graphics graphics, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        int iconW = 18;
        int iconH = 19;
        graphics.setClip(x, 191, iconW, iconH);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, 191, 20);
        // Phuc hoi clip
        setClipRect(graphics, 0, 0, 320, 240);
    }

    /**
     * Ve image voi transform tai (x, y). Transform code (0-7) mapping:
     *   0 = no transform (drawImage thuong)
     *   1 -> 2, 2 -> 1, 3 -> 3, 4 -> 5, 5 -> 4, 6 -> 7, 7 -> 6
     * Dung drawRegion de ap dung backend transform.
     */
    public static final void drawTransformed(Graphics graphics, Image image, int x, int y, int transform) {
        int backendTransform;
        // Pairs 1/2, 4/5 and 6/7 are swapped and 3 is kept; 0 and any value outside 1..7 draw
        // untransformed through drawImage.
        switch (transform) {
            case 1:
                backendTransform = 2;
                break;
            case 2:
                backendTransform = 1;
                break;
            case 3:
                backendTransform = 3;
                break;
            case 4:
                backendTransform = 5;
                break;
            case 5:
                backendTransform = 4;
                break;
            case 6:
                backendTransform = 7;
                break;
            case 7:
                backendTransform = 6;
                break;
            default:
                backendTransform = 0;
                break;
        }

        if (backendTransform == 0) {
            graphics.drawImage(image, x, y, 20);
        } else {
            int w = image.getWidth();
            int h = image.getHeight();
            graphics.drawRegion(image, 0, 0, w, h, backendTransform, x, y, 20);
        }
    }

    /**
     * Ve image ra khong clip (setClip toan man hinh roi drawImage).
     * Neu image null thi bo qua.
     */
    public static final void drawImageUnclipped(Graphics graphics, Image image, int x, int y) {
        if (image == null) {
            return;
        }
        resetClip(graphics);
        graphics.drawImage(image, x, y, 20);
    }

    /**
     * Ve image voi anchor neo chi dinh. Neu image null thi bo qua.
     */
    public static final void drawImageAnchored(Graphics graphics, Image image, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        resetClip(graphics);
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Hien thi so tu 0 den 99999999 (ngoai khoang thi hien 0).
     * So duoc tach thanh tung chu so, moi chu so la mot o cat tu anh day chu so.
     * align=1: canh phai tai x, align=2: canh giua tai x, khac: giu x.
     */
    public static final void drawDigits(Graphics graphics, Image image, int value, int x, int y, int digitWidth, int digitHeight, int align) {
        if (value > 99999999 || value < 0) {
            value = 0;
        }

        // Tach so thanh 8 chu so (digits[0] la hang don vi, digits[7] la hang cao nhat)
        int[] digits = new int[8];
        digits[7] = (value / 10000000) % 10;
        digits[6] = (value / 1000000) % 10;
        digits[5] = (value / 100000) % 10;
        digits[4] = (value / 10000) % 10;
        digits[3] = (value / 1000) % 10;
        digits[2] = (value / 100) % 10;
        digits[1] = (value / 10) % 10;
        digits[0] = value % 10;

        // Dem so luong chu so can hien thi (bo cac so 0 o dau)
        int numDigits;
        // The loop stops at 1 so that value 0 still shows a single digit.
        for (numDigits = 8; numDigits > 1; numDigits--) {
            if (digits[numDigits - 1] > 0) {
                break;
            }
        }

        // Xac dinh vi tri bat dau ve dua vao align
        if (align == 1) {
            // Example: value 305 with digitWidth 8 has three digits; align 1 starts 24 left of x
            // and align 2 starts 12 left.
            x -= numDigits * digitWidth;
        } else if (align == 2) {
            x -= (numDigits * digitWidth) / align;
        }
        int baseX = x;

        // Ve tung chu so voi clip rieng
        for (int i = 0; i < numDigits; i++) {
            setClipRect(graphics, x + i * digitWidth, y, digitWidth, digitHeight);
            int digit = digits[numDigits - 1 - i];
            // The digit image is read as a strip of glyphs 0..9, each digitWidth wide, and
            // shifting it left by digit cells puts that glyph under cell i. Example: digitWidth 8,
            // i=1, digit 3 gives drawX = baseX − 16, so glyph 3 (offset 24) lands at baseX + 8.
            int drawX = baseX + (i - digit) * digitWidth;
            drawTransformed(graphics, image, drawX, y, 0);
        }

        // Phuc hoi clip toan man hinh
        setClipRect(graphics, 0, 0, 320, 240);
    }

    /**
     * Ve hinh chu nhat dac mau tai (x, y) voi kich thuoc (w, h).
     * Alpha = 0xFF: fillRect, alpha = 0: khong ve gi, khac: tao pixel array va ve bang drawRGB.
     */
    public static final void fillAlphaRect(Graphics graphics, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        resetClip(graphics);
        // Alpha 0xFF takes the fillRect path; alpha 0 matches neither branch and draws nothing.
        if ((color & 0xFF000000) == 0xFF000000) {
            fillRectColor(graphics, x, y, w, h, color);
        } else if ((color & 0xFF000000) != 0) {
            int[] pixels = new int[w * h];
            pixels[0] = color;
            int filled = 1;
            // The fill doubles the copied prefix: w*h = 10 copies 1, 2, 4, then 3, so four
            // arraycopy calls replace ten stores.
            while (filled < pixels.length) {
                int copyLen = filled;
                if (filled + copyLen > pixels.length) {
                    copyLen = pixels.length - filled;
                }
                System.arraycopy(pixels, 0, pixels, filled, copyLen);
                filled += copyLen;
            }
            graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
        }
    }

    public static void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Ve chuoi hinh chu nhat long vao nhau ("Matryoshka frames").
     * Moi khung ve mot lan bang mau rieng, lech vao trong (x+i, y+i) (w-2i, h-2i).
     * x == -1: tu dong can giua man hinh (320-w)/2.
     */
    public static final void drawNestedFrames(Graphics graphics, int x, int y, int w, int h, int[] colors) {
        if (x == -1) {
            // Example: w = 100 gives x = 110.
            x = (320 - w) >> 1;
        }
        resetClip(graphics);
        // Each rect overdraws the previous one inset by a pixel, leaving a one-pixel ring of each
        // colour with the last colour filling the centre. Colours beyond min(w, h)/2 get
        // non-positive sizes and draw nothing.
        for (int i = 0; i < colors.length; i++) {
            fillRectColor(graphics, x + i, y + i, w - (i << 1), h - (i << 1), colors[i]);
        }
    }

    private static void fillArcColor(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle, int color) {
        graphics.setColor(color);
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    /**
     * Dien toan bo man hinh duoi dang mau don.
     */
    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        // The clip is widened first so the fill reaches the whole screen whatever clip an earlier
        // helper left.
        graphics.setClip(0, 0, 320, 240);
        graphics.fillRect(0, 0, 320, 240);
    }

    public static final void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static final void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Phong to 2 lan vung giua cua anh (bat dau tai (80, 60)) thanh anh 320x240.
     * Tra ve anh RGB moi khong alpha. Neu loi tra ve anh goc.
     */
    public static Image scaleToScreen(Image image, int scale) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image result = null;
        int[] newPixels = null;
        try {
            newPixels = new int[320 * 240];
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);

            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 320; x++) {
                    // Screen (0,0) samples source (80,60) and (319,239) samples (239,179), so the
                    // image must be at least 240×180. A smaller one throws inside the try and the
                    // original image is returned. An OutOfMemoryError is not an Exception and is
                    // not caught.
                    newPixels[y * 320 + x] = pixels[((y + 120) / 2) * width + ((x + 160) / 2)];
                }
            }
            result = Image.createRGBImage(newPixels, 320, 240, false);
        } catch (Exception e) {
            e.printStackTrace();
            result = image;
        }
        return result;
    }

    /**
     * Khung animation lac 3 strip (giua, trai, phai) theo bang sin sineTable.
     * zoomIn = true: bat dau 40, ket thuc 60, tra ve true khi xong.
     * zoomIn = false: bat dau 60, ket thuc 40, tra ve true khi xong.
     */
    public static boolean drawZoomStep(Graphics graphics, Image image, boolean zoomIn) {
        // To den toan man hinh (xoa buffer)
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);

        // Cap nhat zoomLevel theo chieu direction
        if (zoomIn) {
            // zoomLevel is clamped to 40..60 and moves one step per call, so a full zoom from
            // initTransition's start value takes 20 calls.
            zoomLevel++;
            if (zoomLevel >= 60) {
                zoomLevel = 60;
            }
        } else {
            zoomLevel--;
            if (zoomLevel <= 40) {
                zoomLevel = 40;
            }
        }

        // Ve 3 strip: giua (x=0, khong transform), trai (x=-320, transform 1), phai (x=320, transform 1)
        drawSpinStrip(graphics, zoomLevel, 60, 0, image, 0, 0, 5, 0, true);
        drawSpinStrip(graphics, zoomLevel, 60, 0, image, -320, 0, 5, 1, true);
        drawSpinStrip(graphics, zoomLevel, 60, 0, image, 320, 0, 5, 1, true);

        // Check completion theo direction
        if (zoomIn) {
            if (zoomLevel >= 60) {
                return true;
            }
            return false;
        } else {
            if (zoomLevel <= 40) {
                return true;
            }
            return false;
        }
    }

    /**
     * Noi bo: ve anh theo tung hang 1 pixel, moi hang lech ngang theo bang sin.
     */
    private static void drawSpinStrip(Graphics graphics, int zoom, int param3, int scrollY, Image image, int shiftX, int offY, int param6, int flipDir, boolean invertY) {
        int width = image.getWidth();
        int height = image.getHeight();
        int halfW = width / 2;
        int rowCount = height;
        int rowWidth = width;

        // Bien do lech ngang = width * (60 - zoom) / 240
        int maxShift = width * (60 - zoom) / 240;

        // Goc bat dau = zoom * 360 / 60
        int startDegreeRaw = zoom * 360 / 60;
        // per-row delta = 1800 / rowCount
        int deltaPerRow = 1800 / rowCount;

        // drawTransformed never touches the clip, so after this loop the clip is left as the last
        // 1-pixel row and callers must reset it before drawing more.
        for (int dy = 0; dy < rowCount; dy++) {
            int currentDegree = startDegreeRaw;
            int table1Index = startDegreeRaw;
            // The % 360 assumes tableSize is 360. sineTable must have been built by
            // initTransition; after releaseSineTable this throws NullPointerException.
            table1Index = table1Index % 360;
            int sineValue = sineTable[table1Index];

            // xShift = maxShift * sine(table1Index) >> 10
            int xShift = maxShift * sineValue;
            // This undoes the 1024 scaling; for negative sines the arithmetic shift rounds toward
            // negative infinity.
            xShift = xShift >> 10;

            // Dat clip: (shiftX + width/2 - rowWidth/2 + xShift, dy, rowWidth, 1)
            int clipX = shiftX + halfW - rowWidth / 2 + xShift;
            setClipRect(graphics, clipX, dy, rowWidth, 1);

            // Ve anh voi transform neu can
            int drawX = shiftX + xShift;
            int drawY = 0;
            drawTransformed(graphics, image, drawX, drawY, flipDir);

            // Next degree
            currentDegree += deltaPerRow;
            startDegreeRaw = currentDegree;
        }
    }

    /**
     * Khoi tao bang tra cuu sin cho transition lac.
     * Tinh bang phep lap so nguyen de tranh phep tinh float.
     */
    public static final void initTransition(boolean animOut) {
        int halfSize = tableSize >> 1;
        halfTableSize = halfSize;

        // So do tren mot radian (tableSize = 360 -> pi_approx = 57)
        int pi_approx = tableSize * 10000 / 2 / 31415;

        // Tao bang sin voi scaling 1024
        sineTable = new short[tableSize];
        // remainder and sineValue form an integer rotation: each pass adds remainder/57 to
        // sineValue and takes the new entry off remainder, advancing about one degree (1/57
        // radian). sineValue/57 then tracks 1024·sin(i°); for example, i=1 gives 1024/57 = 17.
        int remainder = 1024 * pi_approx;
        int sineValue = 0;
        int tableValue = 0;

        // Build sine table bang phep lap so nguyen
        for (int i = 0; i < tableSize; i++) {
            tableValue = sineValue / pi_approx;
            sineTable[i] = (short) tableValue;
            remainder -= tableValue;
            sineValue += remainder / pi_approx;
        }

        // Bat dau o 40 (zoom in) hoac 60 (zoom out)
        zoomLevel = animOut ? 40 : 60;

        // Fix sin(180 deg) = 0 va sin(270 deg) = -1024 (tranh roundoff)
        sineTable[180] = 0;
        sineTable[270] = -1024;
    }

    public static void releaseSineTable() {
        // After this, drawSpinStrip cannot run until initTransition rebuilds the table.
        sineTable = null;
        System.gc();
    }

    // =========================================================================
    // Hieu ung chuyen canh (effectParams = { kieu, x, y, w, h, mau, buoc, kich thuoc })
    // =========================================================================
    private static boolean running = false;
    private static boolean entering = true;
    /**
     * The layout is {type, x, y, w, h, color, step, size}; setEffect always rewrites x, y, w and h
     * to the full 320×240 screen.
     */
    private static int[] effectParams = { 0,0,0,240,320,0,1,20 };
    /**
     * Rows are {type, color, step, size}. Size is the band or tile pitch for types 0–6 and the
     * sector count for type 8; type 7 ignores it and uses step as its frame count.
     */
    private static int[][] effectTable = {
            {0,0,2,20},
            {1,0,2,20},
            {2,0,2,20},
            {3,0,2,20},
            {4,0,2,30},
            {5,0,2,30},
            {6,0,2,30},
            {7,0,20,0},
            {8,0,10,4},
            {8,0,8,6}
    };
    private static int effectIndex = 0;
    private static int frame = 0;

    /**
     * frame is shared by all effects and is reset only when one finishes. This method leaves it
     * alone, so an effect started mid-run continues from the leftover frame.
     */
    private static void setEffect(boolean isIn, int typ, int fillColor, int step, int size) {
        running = true;
        entering = isIn;
        effectParams[0] = typ;
        effectParams[1] = 0;
        effectParams[2] = 0;
        effectParams[3] = 320;
        effectParams[4] = 240;
        effectParams[5] = fillColor;
        effectParams[6] = step;
        effectParams[7] = size;
    }

    /** Khoi dong hieu ung vao (tu effectTable[effectIndex]). */
    public static void beginEffect() {
        // effectIndex is set only by chooseRandomEffect, so the entering effect repeats the kind
        // last used to leave, or index 0 before any.
        setEffect(true, effectTable[effectIndex][0], effectTable[effectIndex][1], effectTable[effectIndex][2], effectTable[effectIndex][3]);
    }

    /** Khoi dong hieu ung ngau nhien de thoat. */
    public static void chooseRandomEffect() {
        // The returned value must lie in 0..effectTable.length−1 to index the table.
        effectIndex = RandomUtil.randomNonNegative(effectTable.length);
        setEffect(false, effectTable[effectIndex][0], effectTable[effectIndex][1], effectTable[effectIndex][2], effectTable[effectIndex][3]);
    }

    /**
     * Ve 1 buoc hieu ung hien tai.
     * @return true neu hieu ung con dang chay, false khi vua ket thuc hoac khong chay.
     */
    public static boolean stepEffect(Graphics g) {
        boolean rt = running;
        boolean isIn = entering;
        int typ = effectParams[0];
        int x = effectParams[1];
        int y = effectParams[2];
        int w = effectParams[3];
        int h = effectParams[4];
        int fillColor = effectParams[5];
        int step = effectParams[6];
        int param = effectParams[7];

        switch (typ) {
            case 0: {
                if (rt) {
                    // 240/20 gives 12 bands. Entering, each band shrinks from size to 0; leaving,
                    // each grows from 0. With step 2 and size 20 the effect ends on the 11th call.
                    int rows = h / param;
                    int size;
                    if (isIn) size = param - frame * step;
                    else size = frame * step;
                    setClipRect(g, x, y, w, h);
                    for (int i = 0; i < rows; i++) {
                        fillRectColor(g, x, y + i * param, w, size, fillColor);
                    }
                    if (frame * step < param) frame++;
                    else { frame = 0; rt = false; }
                }
                break;
            }
            case 1: {
                if (rt) {
                    int cols = w / param;
                    int size;
                    if (isIn) size = param - frame * step;
                    else size = frame * step;
                    setClipRect(g, x, y, w, h);
                    for (int i = 0; i < cols; i++) {
                        fillRectColor(g, x + i * param, y, size, h, fillColor);
                    }
                    if (frame * step < param) frame++;
                    else { frame = 0; rt = false; }
                }
                break;
            }
            case 2: {
                if (rt) {
                    int rows = h / param;
                    int half;
                    setClipRect(g, x, y, w, h);
                    if (isIn) {
                        half = param / 2;
                        for (int i = 0; i < rows; i++) {
                            // Band i lags i frames behind band 0. Before its turn its size exceeds
                            // param when entering or goes negative when leaving, and fillRect
                            // draws nothing for a negative height.
                            int size = param - (frame - i) * step;
                            fillRectColor(g, 0, half + i * param - size / 2, w, size, fillColor);
                        }
                    } else {
                        half = h - param / 2;
                        for (int i = 0; i < rows; i++) {
                            int size = (frame - i) * step;
                            fillRectColor(g, 0, half - i * param - size / 2, w, size, fillColor);
                        }
                    }
                    // This ends once the last band has had param/step frames: 12 bands, step 2 and
                    // size 20 end at frame 22.
                    if ((frame - rows) * step < param) frame++;
                    else { frame = 0; rt = false; }
                }
                break;
            }
            case 3: {
                if (rt) {
                    int cols = w / param;
                    int half;
                    setClipRect(g, x, y, w, h);
                    if (isIn) {
                        half = param / 2;
                        for (int i = 0; i < cols; i++) {
                            int size = param - (frame - i) * step;
                            fillRectColor(g, x + half + i * param - size / 2, y, size, h, fillColor);
                        }
                    } else {
                        half = w - param / 2;
                        for (int i = 0; i < cols; i++) {
                            int size = (frame - i) * step;
                            fillRectColor(g, x + half - i * param - size / 2, y, size, h, fillColor);
                        }
                    }
                    if ((frame - cols) * step < param) frame++;
                    else { frame = 0; rt = false; }
                }
                break;
            }
            case 4: {
                if (rt) {
                    int cols = w / param;
                    int rows = h / param;
                    // ox and oy centre the grid. 320/30 = 10 columns span 300, so ox = 10; 240/30
                    // = 8 rows span 240, so oy = 0. The extra line in each loop covers the far
                    // edge.
                    int ox = -(cols * param - w) / 2;
                    int oy = -(rows * param - h) / 2;
                    int size;
                    if (isIn) {
                        size = param - frame * step;
                        // Size is kept even so that size/2 centres each line exactly.
                        if (size % 2 == 1) size++;
                    } else {
                        size = (frame * step / 2) << 1;
                    }
                    setClipRect(g, x, y, w, h);
                    for (int i = 0; i < cols + 1; i++) {
                        fillRectColor(g, x + ox + i * param - size / 2, y, size, h, fillColor);
                    }
                    for (int i = 0; i < rows + 1; i++) {
                        fillRectColor(g, x, y + oy + i * param - size / 2, w, size, fillColor);
                    }
                    // With step 2 and size 30 this ends at frame 25.
                    if ((frame - cols) * step < param) frame++;
                    else { frame = 0; rt = false; }
                }
                break;
            }
            case 5: {
                rt = stepTileGrid(g, x, y, w, h, 0, param, step, fillColor, isIn, rt);
                break;
            }
            case 6: {
                rt = stepTileGrid(g, x, y, w, h, 1, param, step, fillColor, isIn, rt);
                break;
            }
            case 7: {
                if (rt) {
                    int size;
                    if (isIn) {
                        // With step 20, 255/20 = 12, so alpha moves by 12 per frame: entering from
                        // 240 down to 0, leaving from 15 up to 255. Reaching either clamp bound
                        // ends the run.
                        size = (step - frame) * (255 / step);
                    } else {
                        size = 255 - (step - frame) * (255 / step);
                    }
                    if (size < 0) size = 0;
                    if (size > 255) size = 255;
                    setClipRect(g, x, y, w, h);
                    // fillColor's alpha byte must be zero, as the table colours are, for the OR to
                    // give this alpha. fillAlphaRect resets the clip to the full screen, so the
                    // clip set above does not limit this fill.
                    fillAlphaRect(g, x, y, w, h, fillColor | size << 24);
                    if (size < 255 && size > 0) frame++;
                    else { frame = 0; rt = false; }
                }
                break;
            }
            case 8: {
                if (rt) {
                    setClipRect(g, x, y, w, h);
                    // r = 280 for 320×240, beyond the 200-pixel half-diagonal, so the sectors
                    // reach the corners.
                    int r = w / 2 + h / 2;
                    int tog = frame * step;
                    for (int i = 0; i < param; i++) {
                        if (isIn) {
                            fillArcColor(g, x + (w / 2 - r), y + (h / 2 - r), r << 1, r << 1, 90 + i * (360 / param), 360 / param - tog, fillColor);
                        } else {
                            fillArcColor(g, x + (w / 2 - r), y + (h / 2 - r), r << 1, r << 1, 90 + i * (360 / param) - tog, tog, fillColor);
                        }
                    }
                    // A sector spans 360/param degrees, and the remainder term adds the leftover
                    // degrees when param does not divide 360. Four sectors at step 10 end at frame
                    // 9; six at step 8 end at frame 8.
                    if (frame * step < 360 / param + 360 % param) frame++;
                    else { frame = 0; rt = false; }
                }
                break;
            }
        }
        // A type outside 0..8 draws nothing and returns running unchanged.
        running = rt;
        return rt;
    }

    /**
     * Hieu ung luoi o vuong co/gian dan; mode 1 doi vai tro hang va cot.
     */
    private static boolean stepTileGrid(Graphics g, int x, int y, int w, int h, int mode, int param, int step, int fillColor, boolean isIn, boolean rt) {
        if (rt) {
            int m = w / param + 1;
            int n = h / param + 1;
            int half = param / 2;
            int ex = 0;
            int ey = 0;
            int size = 0;
            if (mode == 0) {
                m = w / param + 1;
                n = h / param + 1;
            } else if (mode == 1) {
                n = w / param + 1;
                m = h / param + 1;
            }
            setClipRect(g, x, y, w, h);
            if (isIn) {
                for (int i = 0; i < m; i++) {
                    for (int j = 0; j < n; j++) {
                        size = param - (frame - i) * step;
                        if (mode == 0) {
                            ex = x + half + i * param;
                            ey = y + half + j * param;
                            fillRectColor(g, ex - size / 2, ey - size / 2, size, size, fillColor);
                        } else if (mode == 1) {
                            ex = x + half + j * param;
                            ey = y + half + i * param;
                            fillRectColor(g, ex - size / 2, ey - size / 2, size, size, fillColor);
                        }
                    }
                }
            } else {
                int fw = w - param / 2;
                int fh = h - param / 2;
                for (int i = 0; i < m; i++) {
                    // Leaving sweeps from the bottom-right cell backwards; cells not yet reached
                    // get negative sizes and draw nothing.
                    size = (frame - i) * step;
                    for (int j = 0; j < n; j++) {
                        if (mode == 0) {
                            ex = x + fw - i * param;
                            ey = y + fh - j * param;
                            fillRectColor(g, ex - size / 2, ey - size / 2, size, size, fillColor);
                        } else if (mode == 1) {
                            ex = x + fw - j * param;
                            ey = y + fh - i * param;
                            fillRectColor(g, ex - size / 2, ey - size / 2, size, size, fillColor);
                        }
                    }
                }
            }
            // Both counts must be passed by param/step frames. In mode 0 on 320×240 with size 30
            // and step 2, m = 11 and n = 9, so the effect ends at frame 26.
            if ((frame - m) * step < param || (frame - n) * step < param) {
                frame++;
            } else {
                frame = 0;
                rt = false;
            }
        }
        return rt;
    }
}
