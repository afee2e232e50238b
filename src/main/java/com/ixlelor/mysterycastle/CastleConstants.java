/*
 * Fields of an interface are implicitly public static final, so any implementer, such as
 * CastleRenderer, can name these tables unqualified. Many tables come in parallel groups sharing
 * one index: eight-entry title, boss and map tables, six-entry per-castle tables with index 4
 * empty or zero, and twenty-two-row frame tables whose row lengths must agree.
 */
package com.ixlelor.mysterycastle;

/**
 * Static data and shared layout tables for the Mystery Castle flavour.
 */
public interface CastleConstants {

    static final int[] GAME_OVER_TEXTS = { 7, 8, 9, 10 };

    /**
     * Seven entries; indexes 0, 1 and 5 equal ENDING_PAGES_TUTORIAL, and index 4 holds -1 where
     * the tutorial table has 18.
     */
    static final int[] ENDING_PAGES = { 2, 3, 4, 5, -1, 6, 7 };

    static final int[] ENDING_PAGES_TUTORIAL = { 2, 3, 16, 17, 18, 6, 19 };

    /**
     * Rows 4 and 5 are empty arrays rather than null, so looping over them simply does nothing.
     */
    static final int[][] CASTLE_ENDING_PAGES = { { 8, 9 }, { 10, 11 },
            { 12, 13 }, { 14, 15 }, new int[0], new int[0] };

    /**
     * Even numbers 0 to 14; bossNameIds holds the following odd number, so entry 3 of the two
     * tables gives 6 and 7.
     */
    static final int[] castleTitleIds = { 0, 2, 4, 6, 8, 10, 12, 14 };

    static final int[] bossNameIds = { 1, 3, 5, 7, 9, 11, 13, 15 };

    /**
     * Seven pairs; first values 4 and 9 each appear twice, as in {4, 5} and {4, 6}.
     */
    static final int[][] creditPairs = {
            { 0, 1 }, { 2, 3 }, { 4, 5 }, { 4, 6 },
            { 7, 8 }, { 9, 10 }, { 9, 11 } };

    static final int[] CASTLE_THEME_IDS = {
            ResourceIds.theme, ResourceIds.boss_fight,
            ResourceIds.finale };

    /**
     * Castle index to music resource; castle 4 has none.
     */
    static final int[] CASTLE_MUSIC_IDS = { ResourceIds.castle0m,
            ResourceIds.castle1m, ResourceIds.castle2m,
            ResourceIds.castle3m, 0, ResourceIds.castle5m };

    /**
     * Paired by index with CASTLE_MAP_Y, so entry 0 is (1140, 410); both have eight entries, like
     * castleTitleIds.
     */
    static final int[] CASTLE_MAP_X = { 1140, 2520, 1840, 390, 1130,
            1350, 470, 2500 };

    static final int[] CASTLE_MAP_Y = { 410, 430, 830,
            620, 1000, 1500, 1300, 1500 };

    /**
     * 34 entries falling from 64 to 0 and climbing back to 63, so wrapping from the last entry to
     * index 0 continues into 64.
     */
    static final int[] bobFrames = { 64, 64, 64, 63, 61, 58, 54, 48, 40, 32,
            24, 16, 10, 6, 3, 2, 1, 0, 0, 0,
            1, 2, 3, 6, 10, 16, 24, 32, 40, 48,
            54, 58, 61, 63 };

    static final int[] pulseFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Six rows of four, indexed like the other six-entry per-castle tables.
     */
    static final int[][] ANIM_FRAMES = {
            { 0, 4, 3, 2 },
            { 1, 2, 2, 1 },
            { 0, 5, 4, 1 },
            { 3, 4, 3, 0 },
            { 0, 5, 3, 2 },
            { 4, 5, 3, 2 } };

    /**
     * Same six-row layout as ANIM_FRAMES, but row 4 is empty, like index 4 of the boss and gate
     * tables.
     */
    static final int[][] ANIM_TIMINGS = { { 0, 2, 3, 2 },
            { 1, 2, 2, 1 }, { 0, 5, 0, 1 }, { 3, 5, 3, 0 }, new int[0],
            { 0, 5, 3, 2 } };

    /**
     * Ten offsets that drop from 180 through zero to -24 and settle at 0 on the last entry.
     */
    static final int[] bobOffsets = { 180, 96, 36, 0, -12, -20,
            -24, -20, -12, 0 };

    /**
     * Ascending and spaced 77 apart, except 968 to 1046, which is 78.
     */
    static final int[] slotPositions = { 814, 891, 968, 1046, 1123 };

    /**
     * One entry per row of the four FRAME tables, each equal to that row's length: 27 for row 0, 3
     * for rows 6 and 9, 0 for the empty rows 5, 10 and 21.
     */
    static final int[] FRAME_COUNTS = { 27, 1, 1, 1, 1, 0, 3, 1, 1, 3,
            0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 0 };

    /**
     * Also 22 entries; only the first five are non-zero.
     */
    static final int[] Y_OFFSETS = { 6, 6, 6, 6, 6, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0 };

    /**
     * FRAME_HEIGHT, FRAME_X and FRAME_Y match this table row for row and entry for entry, so
     * editing one row means editing all four.
     */
    static final int[][] FRAME_WIDTH = {
            { 63, 60, 105, 88, 59, 72, 108, 91, 99, 62, 77, 99, 85, 99, 52,
                    88, 66, 61, 72, 66, 72, 72, 66, 72, 99, 130, 79 },
            { 72 }, { 76 }, { 65 }, { 90 }, new int[0], { 72, 133, 146 }, { 72 },
            { 72 }, { 77, 75, 247 }, new int[0], { 59 }, { 59 }, { 59 }, { 59 }, { 49 },
            { 72 }, { 72 }, { 50 }, { 50 }, { 50 }, new int[0] };

    static final int[][] FRAME_HEIGHT = {
            { 81, 85, 85, 86, 77, 81, 118, 85, 97, 79, 79, 111, 98, 132, 71,
                    55, 60, 76, 87, 98, 92, 87, 98, 92, 99, 135, 81 },
            { 100 }, { 123 }, { 64 }, { 100 }, new int[0], { 110, 158, 156 }, { 110 },
            { 110 }, { 71, 78, 234 }, new int[0], { 31 }, { 31 }, { 31 }, { 31 }, { 66 },
            { 72 }, { 72 }, { 58 }, { 58 }, { 58 }, new int[0] };

    static final int[][] FRAME_X = {
            { 31, 31, 52, 43, 29, 36, 53, 44, 50, 30, 36, 49, 43, 50, 27, 44,
                    30, 28, 36, 33, 36, 36, 33, 36, 50, 64, 39 },
            { 36 }, { 39 }, { 32 }, { 45 }, new int[0], { 36, 65, 73 }, { 36 }, { 36 },
            { 36, 36, 132 }, new int[0], { 29 }, { 29 }, { 29 }, { 29 }, { 24 }, { 36 },
            { 36 }, { 25 }, { 25 }, { 25 }, new int[0] };

    static final int[][] FRAME_Y = {
            { 72, 72, 75, 79, 69, 72, 112, 77, 90, 73, 71, 97, 90, 126, 65,
                    40, 39, 17, 77, 85, 85, 77, 85, 85, 91, 118, 72 },
            { 80 }, { 105 }, { 48 }, { 85 }, new int[0], { 74, 109, 97 }, { 74 }, { 74 },
            { 58, 58, 182 }, new int[0], { 28 }, { 28 }, { 28 }, { 28 }, { 52 }, { 36 },
            { 36 }, { 52 }, { 52 }, { 52 }, new int[0] };

    /**
     * One row per castle slot, empty at index 4; the other three BOSS tables share this shape.
     */
    static final int[][] BOSS_WIDTH = { { 216 },
            { 188 }, { 180 }, { 214 }, new int[0], { 216 } };

    static final int[][] BOSS_HEIGHT = { { 224 },
            { 218 }, { 205 }, { 213 }, new int[0], { 210 } };

    static final int[][] BOSS_X = { { 108 },
            { 82 }, { 92 }, { 108 }, new int[0], { 110 } };

    static final int[][] BOSS_Y = { { 206 },
            { 198 }, { 198 }, { 192 }, new int[0], { 192 } };

    /**
     * Each value equals the matching row length in the four GATE tables, such as 2 for rows 0 and
     * 3.
     */
    static final int[] GATE_FRAME_COUNTS = { 2, 1, 1, 2, 0, 1 };

    static final int[][] GATE_WIDTH = { { 69, 69 },
            { 81 }, { 52 }, { 51, 62 }, new int[0], { 83 } };

    static final int[][] GATE_HEIGHT = { { 94, 94 },
            { 89 }, { 101 }, { 85, 85 }, new int[0], { 89 } };

    static final int[][] GATE_X = { { 33, 33 },
            { 39 }, { 24 }, { 25, 31 }, new int[0], { 40 } };

    static final int[][] GATE_Y = { { 80, 80 },
            { 82 }, { 96 }, { 76, 76 }, new int[0], { 89 } };

    /**
     * Flat per-castle table that uses 0 at index 4 where the nested tables use an empty row.
     */
    static final int[] COLLECTIBLE_WIDTH = { 44, 51, 50, 50, 0, 39 };

    static final int[] COLLECTIBLE_HEIGHT = { 30, 53, 48, 48, 0, 45 };

    static final int[] COLLECTIBLE_X = { 22, 25, 25, 25, 0, 19 };

    static final int[] COLLECTIBLE_Y = { 30, 42, 36, 42, 0, 36 };

    /**
     * 15 entries, parallel with EFFECT_HEIGHT, EFFECT_X and EFFECT_Y.
     */
    static final int[] EFFECT_WIDTH = { 122, 168, 128, 72, 170, 125, 125, 122,
            122, 75, 110, 58, 53, 24, 115 };

    static final int[] EFFECT_HEIGHT = { 166, 168, 128, 72, 155, 83, 81, 122,
            128, 75, 110, 58, 61, 24, 127 };

    static final int[] EFFECT_X = { 61, 85, 64, 36, 87, 66, 66, 41, 71, 37,
            55, 28, 25, 12, 60 };

    static final int[] EFFECT_Y = { 108, 125, 96, 36, 84, 39, 62, 128, 128, 37,
            70, 38, 52, 12, 80 };

    static final int[] SWAY_OFFSETS = { 7, 8, 7, 0, -2, -4, -2, 0, 1, 0 };

    /**
     * 20 entries whose signs mostly alternate while their size shrinks from 8 down to a final 0.
     */
    static final int[] WOBBLE_OFFSETS = { 7, -8, 8, -6, 7, -7, 5, -6,
            6, -4,
            5, -5, 3, 4, -4, 2, -2, 1, -1, 0 };

    static final float[] RING_WIDTHS = { 54F, 42F, 30F, 48F };
    static final float[] RING_HEIGHTS = { 27F, 21F, 16F, 15F };
}
