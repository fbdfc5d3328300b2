/*
 * Maps a vertex index to offsets in a float array interleaving 11 floats per vertex; each getter
 * returns i * 11 plus its field's fixed slot.
 */
package com.meldenex.common.gl;

/*
 * Stores vertices in the following format (total 11 elements):
 * {
 *      [0..2] position {XYZ}
 *      [3..5] normal {XYZ}
 *      [6..8] tangent {XYZ}
 *      [9..10] first TX {UV}
 * }
 *
 */

public class VertexFull {
    public static int getX(int i) {
        return i * 11;
    }

    public static int getY(int i) {
        return i * 11 + 1;
    }

    public static int getZ(int i) {
        return i * 11 + 2;
    }

    public static int getNX(int i) {
        return i * 11 + 3;
    }

    public static int getNY(int i) {
        return i * 11 + 4;
    }

    public static int getNZ(int i) {
        return i * 11 + 5;
    }

    public static int getTX(int i) {
        return i * 11 + 6;
    }

    public static int getTY(int i) {
        return i * 11 + 7;
    }

    public static int getTZ(int i) {
        return i * 11 + 8;
    }

    /**
     * Example: vertex 2 has U at 2 * 11 + 9 = 31 and V at 32.
     */
    public static int getU(int i) {
        return i * 11 + 9;
    }

    public static int getV(int i) {
        return i * 11 + 10;
    }
}
