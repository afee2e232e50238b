/*
 * Interface for unlocking ids, reporting progress toward a goal, committing and showing
 * achievements.
 */
package com.ixlelor.ui;

public interface MenuController {

	public void unlock(int id);

	public void addProgress(int id, int count, int goal);

	public boolean isAvailable();

	public void commit();

	public void onLevelStart();

	public void showAchievements();

	public void unlockAll();
}
