/*
 * Turns touches on a 3x3 keypad into digits 1 to 9 and follows several digit sequences at once,
 * keeping a position in each; advance returns the index of a sequence the latest digit completed,
 * or -1.
 */
package com.ixlelor.render.widget;

import android.graphics.Point;
import android.graphics.Rect;

public class SequenceMatcher {

    private static final int[][] keypadGrid = {{1, 2, 3},
            {4, 5, 6},
            {7, 8, 9}};

    private int[][] sequences;
    private int[] progress;

    public SequenceMatcher(int[][] sequences) {
        this.sequences = sequences;
        this.progress = new int[sequences.length];
    }

    public static int cellIndexOf(Rect keypadArea, Point touchPoint) {
        // The touch is taken relative to the keypad's top left corner; e.g. x 250 in a 300-wide
        // area gives column 2.
        int col = touchPoint.x * 3 / keypadArea.width();
        int row = touchPoint.y * 3 / keypadArea.height();
        return keypadGrid[row][col];
    }

    public int advance(Rect keypadArea, Point touchPoint) {
        int cell = cellIndexOf(keypadArea, touchPoint);
        int matched = -1;
        for (int i = 0; i < sequences.length; i++) {
            int[] sequence = sequences[i];
            int seqIndex = progress[i];
            if (sequence[seqIndex] == cell) { // next correct number
                seqIndex++;
                if (seqIndex == sequence.length) {
                    progress[i] = 0;
                    matched = i;
                } else {
                    progress[i]++;
                }
            } else {
                // A wrong digit restarts the sequence, at 1 if it matches the first entry; if
                // several finish together, the highest index wins.
                progress[i] = (sequence[0] == cell) ? 1 : 0;
            }
        }
        return matched;
    }

}
