package com.ixlelor.mysterycastle;

public interface MovementTables {
    float[] stepX = { 2.0f, 4.0f, 6.0f, 8.0f };
    float[] stepY = { 2.0f, 3.0f, 4.0f, 5.0f };

    float[] stepDelay = { 5.0f, 6.0f, 7.0f, 7.0f };

    int[] directionMasks = {
            -96, 0, 24, 30, 32, 30, 24, 0
    };
}
