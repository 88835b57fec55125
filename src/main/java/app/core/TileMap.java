/*
 * Loads a two-layer tile map and its tile-sheet images, then draws the part seen through a 320 by
 * 240 view, along with a scaled mini-map and per-cell queries. loadMap must run before loadImages
 * and createBuffer, since both use the tile size it reads. Each cell has a flags byte and a
 * tile-number byte per layer in tileData. paint either draws visible cells straight to the screen
 * or, when useBuffer is set, keeps a wrapping offscreen image current by rendering only newly
 * exposed strips and copying it out in up to four pieces.
 */
package app.core;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private static Graphics bufferGraphics;
    /**
     * Index 0 is the sheet for the first half of tileData, drawn on top; index 1 the sheet for the
     * second half, drawn beneath; index 2 an optional background.
     */
    public static Image[] layers = new Image[3];
    private static byte[] tileData;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapCols;
    private static int mapRows;
    private static int layerOffset;
    /**
     * Tiles per row of sheets 0 and 1, used to turn a tile number into a source position.
     */
    private static int[] tileCellCounts = new int[2];
    private static Image offscreenImage;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Range of cell columns and rows currently rendered into the offscreen image.
     */
    private static int cachedMinX;
    private static int cachedMaxX;
    private static int cachedMinY;
    private static int cachedMaxY;
    public static boolean unloaded = false;
    public static boolean fullRepaint = true;
    private static boolean useBuffer = false;
    /**
     * Scratch source offsets of the tile being drawn, set by paint or renderRegion and mirrored in
     * place by flipTile.
     */
    private static int tileOffsetX;
    private static int tileOffsetY;

    public static void createBuffer() {
        if (!useBuffer) {
            return;
        }
        // Two extra tiles of margin, rounded down to a tile multiple when the size is a power of
        // two: 16 by 16 tiles give a 352 by 272 image, 22 by 17 tiles.
        bufferWidth = 320 + (tileWidth << 1) & ~(tileWidth - 1);
        bufferHeight = 240 + (tileHeight << 1) & ~(tileHeight - 1);
        bufferGraphics = (offscreenImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
    }

    public static void loadImages(String firstPath, String secondPath, String thirdPath, boolean paintFull) {
        useBuffer = false;
        if (false != false) {
            fullRepaint = true;
        }
        // A null path keeps the image already in that slot; sheets 0 and 1 must be present
        // afterwards and tileWidth set, or the counts below fail.
        if (firstPath != null) {
            layers[0] = ResourceLoader.loadImage(firstPath);
        }
        if (secondPath != null) {
            layers[1] = ResourceLoader.loadImage(secondPath);
        }
        if (thirdPath != null) {
            layers[2] = ResourceLoader.loadImage(thirdPath);
        }
        tileCellCounts[0] = layers[0].getWidth() / tileWidth;
        tileCellCounts[1] = layers[1].getWidth() / tileWidth;
        unloaded = false;
    }

    public static void unloadImages() {
        unloaded = true;
        layers[0] = null;
        layers[1] = null;
        layers[2] = null;
        System.gc();
    }

    public static int loadMap(String path) {
        try {
            // String.class resolves the path; the stream holds four unsigned shorts (columns,
            // rows, tile width, tile height) and then the tile bytes.
            InputStream in = "a".getClass().getResourceAsStream(path);
            mapCols = ResourceLoader.readUnsignedShort(in);
            mapRows = ResourceLoader.readUnsignedShort(in);
            tileWidth = ResourceLoader.readUnsignedShort(in);
            tileHeight = ResourceLoader.readUnsignedShort(in);
            // Two layers, each holding two bytes per cell.
            layerOffset = mapRows * mapCols << 1;
            tileData = new byte[layerOffset << 1];
            // Returns the 8 header bytes plus the tile bytes read: a 20 by 15 map gives
            // layerOffset 600, a 1200-byte array and 1208 on a full read. Any failure prints a
            // message and returns -1.
            int bytesRead = 8 + ResourceLoader.readBytes(in, tileData, 0, tileData.length);
            in.close();
            return bytesRead;
        } catch (Exception ex) {
            System.out.println("Map_err");
            return -1;
        }
    }

    public static int getTileWidth() {
        return tileWidth;
    }

    public static int getTileHeight() {
        return tileHeight;
    }

    public static int getMapWidth() {
        return mapCols * tileWidth;
    }

    public static int getMapHeight() {
        return mapRows * tileHeight;
    }

    public static void drawMiniMap(Graphics graphics, int x, int y, int width, int height) {
        // A mini-map cell is one eighth of a tile, so tiles under 8 pixels make these zero and the
        // divisions below throw.
        int cellW = tileWidth / 8;
        int cellH = tileHeight / 8;
        int w = width;
        int h = height;
        graphics.setClip(-2, -2, w + 4, h + 4);
        ScreenTransition.fillAlphaRect(graphics, 0, 0, w, h, -2013265920);
        // x and y are scroll offsets in mini-map pixels; the inclusive bounds also cover a partly
        // shown cell at the far edge.
        int minCol = x / cellW;
        int maxCol = minCol + w / cellW;
        int minRow = y / cellH;
        int maxRow = minRow + h / cellH;
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                int index;
                if ((index = tileIndex(col, row)) != -1) {
                    int px = col * cellW - x;
                    int py = row * cellH - y;
                    graphics.setClip(0, 0, w, h);
                    // Only cells with both first-half bytes set are painted: types 3, 5 and 6 in
                    // one colour, types 4, 7 and 8 in another, all other types left unpainted.
                    if (tileData[index + 1] != -1 && tileData[index] != -1) {
                        if (getTileType(col, row) != 3 && getTileType(col, row) != 5
                                && getTileType(col, row) != 6) {
                            if (getTileType(col, row) == 7 || getTileType(col, row) == 8
                                    || getTileType(col, row) == 4) {
                                graphics.setColor(255);
                                graphics.fillRect(px, py, cellW, cellH);
                            }
                        } else {
                            graphics.setColor(16777215);
                            graphics.fillRect(px, py, cellW, cellH);
                        }
                    }
                }
            }
        }
    }

    public static void paint(int viewX, int viewY, Graphics graphics) {
        if (!useBuffer) {
            if (unloaded || layers[0] == null || layers[1] == null) {
                return;
            }
            ScreenTransition.fillScreen(graphics, 0);
            int firstCol = viewX / tileWidth;
            // Inclusive bounds add a column and row for the partly visible tile at the far edge:
            // viewX 40 with 16-pixel tiles gives columns 2 to 22, column 2 drawn at x = -8.
            int lastCol = firstCol + 320 / tileWidth;
            int firstRow = viewY / tileHeight;
            int lastRow = firstRow + 240 / tileHeight;
            if (layers[2] != null) {
                ScreenTransition.drawTransformed(graphics, layers[2], 0, 0, 20);
            }
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    int index;
                    if ((index = tileIndex(col, row)) != -1) {
                        int drawX = col * tileWidth - viewX;
                        int drawY = row * tileHeight - viewY;
                        // The clip limits the whole-sheet draw below to this one cell.
                        ScreenTransition.setClipRect(graphics, drawX, drawY, tileWidth, tileHeight);
                        for (byte layer = 0;
                             layer <= 1;
                             layer++) {
                            int offset = 0;
                            // The second half of tileData is drawn first with sheet 1, then the
                            // first half with sheet 0 over it.
                            if (layer < 1) {
                                offset = layerOffset;
                            }
                            byte flags;
                            // A flags or tile-number byte of -1 marks a cell empty on that layer.
                            if (tileData[index + offset + 1] != -1
                                    && (flags = tileData[index + offset]) != -1) {
                                int cellCount = layer == 1 ? tileCellCounts[0] : tileCellCounts[1];
                                int cellId;
                                // Bit 0 of flags is bit 8 of the tile number. Flags 0x01 with byte
                                // 5 give tile 261; on a sheet 10 tiles wide with 16-pixel tiles
                                // that is source (16, 416). Drawing the sheet at the cell position
                                // minus that offset puts the tile inside the clip.
                                int srcY = (cellId = (tileData[index + offset + 1] & 255)
                                        + ((flags & 1) << 8)) / cellCount * tileHeight;
                                int srcX;
                                tileOffsetY = srcY;
                                tileOffsetX = srcX = cellId % cellCount * tileWidth;
                                if (layer > 0) {
                                    // Bits 0x40 and 0x80 request mirroring; flipTile returns the
                                    // transform and rewrites tileOffsetX and tileOffsetY, so they
                                    // must already hold this tile's offsets.
                                    if ((flags & 192) == 0) {
                                        ScreenTransition.drawTransformed(graphics, layers[0], drawX - srcX, drawY - srcY, 0);
                                    } else {
                                        int transform = flipTile(flags, layers[0].getWidth(), layers[0].getHeight());
                                        ScreenTransition.drawTransformed(graphics, layers[0], drawX - tileOffsetX, drawY - tileOffsetY, transform);
                                    }
                                } else if ((flags & 192) == 0) {
                                    ScreenTransition.drawTransformed(graphics, layers[1], drawX - srcX, drawY - srcY, 0);
                                } else {
                                    int transform = flipTile(flags, layers[1].getWidth(), layers[1].getHeight());
                                    ScreenTransition.drawTransformed(graphics, layers[1], drawX - tileOffsetX, drawY - tileOffsetY, transform);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        if (unloaded) {
            return;
        }
        // The buffered path keeps one more column and row than the direct path.
        int cellX = viewX / tileWidth;
        int endX = cellX + 320 / tileWidth + 1;
        int cellY = viewY / tileHeight;
        int endY = cellY + 240 / tileHeight + 1;
        if (fullRepaint) {
            fullRepaint = false;
            renderRegion(cellX, cellY, endX, endY);
            cachedMinX = cellX;
            cachedMaxX = endX;
            cachedMinY = cellY;
            cachedMaxY = endY;
        }
        // On a horizontal scroll only newly exposed columns are rendered, over the full new row
        // range. With 16-pixel tiles, cached columns 0 to 21 and a move to cellX 1, only column 22
        // is drawn, into the slot column 0 used, since 22 * 16 % 352 = 0.
        if (cachedMinX != cellX) {
            int from;
            int to;
            if (cachedMinX < cellX) {
                from = cachedMaxX + 1;
                to = endX;
            } else {
                from = cellX;
                to = cachedMinX - 1;
            }
            renderRegion(from, cellY, to, endY);
            cachedMinX = cellX;
            cachedMaxX = endX;
        }
        // Runs after the column update, so the row strip spans the new column range.
        if (cachedMinY != cellY) {
            int from;
            int to;
            if (cachedMinY < cellY) {
                from = cachedMaxY + 1;
                to = endY;
            } else {
                from = cellY;
                to = cachedMinY - 1;
            }
            renderRegion(cellX, from, endX, to);
            cachedMinY = cellY;
            cachedMaxY = endY;
        }
        // The offscreen buffer wraps around, so the view may need up to four pieces.
        int offX = viewX % bufferWidth;
        int offY = viewY % bufferHeight;
        int endOffX = (viewX + 320) % bufferWidth;
        int endOffY = (viewY + 240) % bufferHeight;
        // An end offset above the start offset means the view does not cross the buffer edge on
        // that axis. With a 352-pixel buffer and viewX 100, endOffX is 68, so 252 pixels from x
        // 100 go to 0 and 68 pixels from x 0 go to 252.
        if (endOffX > offX) {
            if (endOffY > offY) {
                drawPart(graphics, offX, offY, 320, 240, 0, 0);
                return;
            }
            drawPart(graphics, offX, offY, 320, 240 - endOffY, 0, 0);
            drawPart(graphics, offX, 0, 320, endOffY, 0, 240 - endOffY);
            return;
        }
        if (endOffY > offY) {
            drawPart(graphics, offX, offY, 320 - endOffX, 240, 0, 0);
            drawPart(graphics, 0, offY, endOffX, 240, 320 - endOffX, 0);
            return;
        }
        drawPart(graphics, offX, offY, 320 - endOffX, 240 - endOffY, 0, 0);
        drawPart(graphics, offX, 0, 320 - endOffX, endOffY, 0, 240 - endOffY);
        drawPart(graphics, 0, offY, endOffX, 240 - endOffY, 320 - endOffX, 0);
        drawPart(graphics, 0, 0, endOffX, endOffY, 320 - endOffX, 240 - endOffY);
    }

    private static void drawPart(Graphics graphics,
                                 int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // Clips to the destination and shifts the whole offscreen image so source point (srcX,
        // srcY) lands on (dstX, dstY).
        ScreenTransition.setClipRect(graphics, dstX, dstY, width, height);
        ScreenTransition.drawTransformed(graphics, offscreenImage, dstX - srcX, dstY - srcY, 20);
    }

    private static void renderRegion(int minX, int minY, int maxX, int maxY) {
        // Positions start at the cell's pixel offset modulo the buffer size and advance a tile at
        // a time, wrapping on overflow, so a cell keeps one slot while it stays cached.
        int destY = minY * tileHeight % bufferHeight;
        for (int row = minY; row <= maxY; row++) {
            int destX = minX * tileWidth % bufferWidth;
            for (int col = minX; col <= maxX; col++) {
                int index = tileIndex(col, row);
                ScreenTransition.setClipRect(bufferGraphics, destX, destY, tileWidth, tileHeight);
                // An out-of-map cell draws nothing but still advances destX so later cells land in
                // their slots.
                if (index == -1) {
                    if ((destX += tileWidth) >= bufferWidth) {
                        destX -= bufferWidth;
                    }
                } else {
                    for (byte layer = 0;
                         layer <= 1;
                         layer++) {
                        int offset = 0;
                        if (layer < 1) {
                            offset = layerOffset;
                        }
                        byte flags;
                        // Unlike the direct path, only the flags byte is checked for the empty
                        // marker.
                        if ((flags = tileData[index + offset]) != -1) {
                            int cellCount = layer == 1 ? tileCellCounts[0] : tileCellCounts[1];
                            int cellId;
                            int srcY = (cellId = (tileData[index + offset + 1] & 255)
                                    + ((flags & 1) << 8)) / cellCount * tileHeight;
                            int srcX;
                            tileOffsetY = srcY;
                            tileOffsetX = srcX = cellId % cellCount * tileWidth;
                            if (layer > 0) {
                                if ((flags & 192) == 0) {
                                    ScreenTransition.drawTransformed(bufferGraphics, layers[0], destX - srcX, destY - srcY, 0);
                                } else {
                                    int transform = flipTile(flags, layers[0].getWidth(), layers[0].getHeight());
                                    ScreenTransition.drawTransformed(bufferGraphics, layers[0], destX - tileOffsetX, destY - tileOffsetY, transform);
                                }
                            } else if ((flags & 192) == 0) {
                                ScreenTransition.drawTransformed(bufferGraphics, layers[1], destX - srcX, destY - srcY, 0);
                            } else {
                                int transform = flipTile(flags, layers[1].getWidth(), layers[1].getHeight());
                                ScreenTransition.drawTransformed(bufferGraphics, layers[1], destX - tileOffsetX, destY - tileOffsetY, transform);
                            }
                        }
                    }
                    if ((destX += tileWidth) >= bufferWidth) {
                        destX -= bufferWidth;
                    }
                }
            }
            if ((destY += tileHeight) >= bufferHeight) {
                destY -= bufferHeight;
            }
        }
    }

    // Bit 0x40 mirrors horizontally, bit 0x80 vertically; adjusts the source offsets to match.
    private static int flipTile(int flags, int width, int height) {
        int transform = 0;
        if ((flags & 64) != 0) {
            if ((flags & 128) != 0) {
                transform = 3;
                // Mirroring flips the whole sheet, so a tile at source x moves to width - x -
                // tileWidth: on a 160-pixel sheet with 16-pixel tiles, x 16 becomes 128.
                tileOffsetX = width - tileOffsetX - tileWidth;
                tileOffsetY = height - tileOffsetY - tileHeight;
            } else {
                transform = 1;
                tileOffsetX = width - tileOffsetX - tileWidth;
            }
        } else if ((flags & 128) != 0) {
            transform = 2;
            tileOffsetY = height - tileOffsetY - tileHeight;
        }
        return transform;
    }

    private static int tileIndex(int x, int y) {
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
            // Byte offset of the cell's flags in the first half of tileData, tile number at the
            // next byte; (3, 2) on a 20-column map gives 86.
            return y * mapCols + x << 1;
        }
        return -1;
    }

    public static boolean isBlocked(int x, int y) {
        if (tileIndex(x, y) < 0) {
            return false;
        }
        // Tests flag bit 0x40 of the first-half byte, the same bit paint reads as horizontal
        // mirroring; cells outside the map are never blocked.
        if ((tileData[tileIndex(x, y)] & 64) != 0) {
            return true;
        }
        return false;
    }

    public static byte getTileType(int x, int y) {
        if (x < 0 || x >= mapCols) {
            return 3;
        }
        if (y < 0 || y >= mapRows) {
            return 3;
        }
        byte type;
        // The type is flag bits 1 to 5, 0 to 31. Raw 2 is reported as 1 and raw 1 as 3, the value
        // also given outside the map; flags 0x04 give raw 2 and return 1, and an empty flags byte
        // of -1 gives 31.
        if ((type = (byte) ((tileData[y * mapCols + x << 1] & 62) >> 1)) == 2) {
            return 1;
        }
        if (type == 1) {
            return 3;
        }
        return type;
    }
}
