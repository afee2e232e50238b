package com.ixlelor.ui;

public interface MenuController {

	public void showBoard(int panelYOffset);

	public void addProgress(int panelOffset, int int2, int frameOffset);

	public boolean isAvailable();

	public void commit();

	public void onLevelStart();

	public void showAchievements();

	public void unlockAll();
}
