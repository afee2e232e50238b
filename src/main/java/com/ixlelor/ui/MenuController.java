package com.ixlelor.ui;

public interface MenuController {

	public void selectIndex(int panelYOffset);

	public void drawFrame(int panelOffset, int int2, int frameOffset);

	public boolean isActive();

	public void pause();

	public void resume();

	public void dismiss();

	public void finish();
}
