/*
 * Keeps per-castle puzzle progress in a key-value store under keys of the form castle<id>/..., and
 * caches the current castle's stage flags in two 50-slot arrays. load must run first, because it
 * sets castleId, which markCompleted and markHintUsed use to build their keys. It also fills the
 * arrays that the completed, hint and count queries read. Visited, purchased and advertised are
 * tested by whether the key exists, not by the value stored.
 */
package com.ixlelor.mysterycastle;

public class CastleProgress
{
    private int castleId;
    /**
     * Indexed by stage, so every stage index used here must be below 50; a positive entry means
     * the stage is done.
     */
    private int[] completed = new int[50];
    private int[] hintUsed = new int[50];
    private com.ixlelor.ui.Storage storage;

    public CastleProgress(com.ixlelor.ui.Storage storage)
    {
        this.storage = storage;
    }

    public void load(CastleRenderer renderer)
    {
        castleId = renderer.castleIndex;
        storage.putInt("castle" + castleId + "/visited", 1);
        // The stage count is read from getColor(0) and must not exceed 50, the array size.
        int stages = renderer.getColor(0);
        for (int i = 0; i < stages; i++)
        {
            completed[i] = storage.getInt("castle" + castleId + "/stage" + i + "/completed");
            hintUsed[i] = storage.getInt("castle" + castleId + "/stage" + i + "/hintUsed");
        }
    }

    public void resetFlags(int[] ids, int total)
    {
        for (int i = 0; ids != null && i < ids.length; i++)
        {
            storage.putInt("castle" + ids[i] + "/purchased", 1);
        }

        // Each castle below total gets flagEntry on its visited and advertised keys and on all 50
        // stage slots, whether or not those stages exist.
        for (int i = 0; i < total; i++)
        {
            storage.flagEntry("castle" + i + "/visited");
            storage.flagEntry("castle" + i + "/advertised");

            for (int j = 0; j < 50; j++)
            {
                storage.flagEntry("castle" + i + "/stage" + j + "/completed");
                storage.flagEntry("castle" + i + "/stage" + j + "/hintUsed");
            }
        }
    }

    public boolean isCompleted(int stage)
    {
        return completed[stage] > 0;
    }

    public boolean canAccess(CastleRenderer renderer, int stage)
    {
        int total = renderer.getColor(0);
        int done = countCompleted(total);
        // Only the last stage is gated: with total 5, stage 4 opens once countCompleted reports at
        // least 4, and every other stage is always accessible.
        return (stage + 1) != total || done >= stage;
    }

    public boolean isHintUsed(int stage)
    {
        return hintUsed[stage] > 0;
    }

    public int countCompleted(int total)
    {
        int count = 0;
        for (int i = 0; i < total; i++)
        {
            if (completed[i] > 0) count++;
        }
        return count;
    }

    public int countHintsUsed(int total)
    {
        int count = 0;
        for (int i = 0; i < total; i++)
        {
            if (hintUsed[i] > 0) count++;
        }
        return count;
    }

    public int firstIncomplete(int total)
    {
        // Stops at the first zero entry but never past total - 1: with completed {1,1,0,...} and
        // total 5 this gives 2, with all five done it gives 4, and a total of 0 or 1 gives 0.
        int i = 0;
        while (i + 1 < total && completed[i] != 0) i++;
        return i;
    }

    public void markCompleted(int stage)
    {
        // Caches the count that increment returns, so repeating a completion keeps the flag
        // positive; the key uses castleId from the last load.
        completed[stage] = storage.increment("castle" + castleId + "/stage" + stage + "/completed");
    }

    public void markHintUsed(int stage)
    {
        hintUsed[stage] = storage.increment("castle" + castleId + "/stage" + stage + "/hintUsed");
    }

    public boolean isVisited(int id)
    {
        return storage.containsKey("castle" + id + "/visited");
    }

    public boolean isPurchased(int id)
    {
        return storage.containsKey("castle" + id + "/purchased");
    }

    public boolean isAdvertised(int id)
    {
        return storage.containsKey("castle" + id + "/advertised");
    }

    public void markAdvertised(int id)
    {
        storage.putInt("castle" + id + "/advertised", 1);
    }

    public void clearAll(int total)
    {
        for (int i = 0; i < total; i++)
        {
            storage.removeKey("castle" + i + "/visited");
            storage.removeKey("castle" + i + "/purchased");
            storage.removeKey("castle" + i + "/advertised");
            for (int j = 0; j < 50; j++)
            {
                storage.removeKey("castle" + i + "/stage" + j + "/completed");
                storage.removeKey("castle" + i + "/stage" + j + "/hintUsed");
            }
        }
    }
}
