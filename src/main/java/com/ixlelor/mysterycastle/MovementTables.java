/*
 * Constant lookup tables; as interface fields they are public, static and final.
 */
package com.ixlelor.mysterycastle;

public interface MovementTables {
    float[] borderWidths = { 2.0f, 4.0f, 6.0f, 8.0f };
    float[] strokeWidths = { 2.0f, 3.0f, 4.0f, 5.0f };

    float[] tileDivisors = { 5.0f, 6.0f, 7.0f, 7.0f };

    int[] dialogBounceOffsets = {
            -96, 0, 24, 30, 32, 30, 24, 0
    };
}
