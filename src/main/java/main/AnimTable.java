package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.core.ScreenTransition;

/**
 * One actor kind's (or UI panel's) sprite animations, read from /anim/<id>.anim.
 *
 * File format, big-endian (DataInputStream):
 * <pre>
 * s16 actorId                 sheet /m_s_image/Actor<actorId>.png (-1: the caller sets image)
 * s16 F; F x {s16 srcX, srcY, w, h, offX, offY}   a frame: its sheet rectangle, drawn at foot point + off
 * F x 8 x s16 frameBounds     body box L,T,R,B then attack box L,T,R,B, from the foot point
 * s16 A; A x {s16 n; n x {s16 frameId, s16 ticks}; s16 dx, dy, ax, ay}   an action: its frames, then
 *                             its motion in 8.8 fixed point per tick
 * </pre>
 */
public final class AnimTable {
    Image image;
    int actorId;
    short[] frames;
    short[] frameBounds;
    short[] frameCounts;
    short[][] sequences;
    short[] moveTable;

    final void load(DataInputStream in, int id) throws IOException {
        actorId = in.readShort();
        frames = readShorts(in, in.readShort() * 6);
        frameBounds = readShorts(in, frames.length / 6 * 8);
        int actions = in.readShort();
        frameCounts = new short[actions];
        sequences = new short[actions][];
        moveTable = new short[actions << 2];
        for (int a = 0; a < actions; a++) {
            sequences[a] = readShorts(in, (frameCounts[a] = in.readShort()) << 1);
            for (int i = 0; i < 4; i++) {
                moveTable[(a << 2) + i] = in.readShort();
            }
        }
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    final int getFrameId(int action, int index) {
        return index < frameCounts[action] ? sequences[action][index << 1] : -1;
    }

    final int getFrameTicks(int action, int index) {
        return index < frameCounts[action] ? sequences[action][(index << 1) + 1] : 1;
    }

    /** Draws frame frameId with its foot point at (x, y); a frame the table lacks draws nothing. */
    final void drawFrame(int x, int y, boolean flipX, boolean flipY, int frameId) {
        if (image == null && actorId >= 0) {
            image = Director.actorImages[actorId];
        }
        if (image == null || frames == null || frameId < 0 || frameId >= frames.length / 6) {
            return;
        }
        int f = frameId * 6;
        int w = frames[f + 2];
        int h = frames[f + 3];
        int dx = flipX ? -frames[f + 4] - w : frames[f + 4];
        int dy = flipY ? -frames[f + 5] - h : frames[f + 5];
        int transform = (flipX ? 2 : 0) | (flipY ? 1 : 0);
        ScreenTransition.resetClip(GameState.graphics);
        GameState.graphics.drawRegion(image, frames[f], frames[f + 1], w, h, transform, x + dx, y + dy, 20);
    }

    final void unload() {
        image = null;
    }
}
