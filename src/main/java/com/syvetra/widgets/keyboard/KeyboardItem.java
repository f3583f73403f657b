/*
 * Holds one key's state: its square rect, the digit it shows, whether it is a digit key or the
 * remove key, and an optional icon. Plain getters and setters with no checks.
 */
package com.syvetra.widgets.keyboard;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class KeyboardItem {

	/**
	 * Null until setRect is called; onDraw skips items without a rect.
	 */
	private RectF rect; 
	private int number = 0;
	private boolean isNumber = false;
	private boolean isRemove = false;
	private Bitmap icon = null;
	
	public RectF getRect() {
		return rect;
	}
	public void setRect(RectF rect) {
		this.rect = rect;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}

	public boolean isNumberItem() {
		return isNumber;
	}

	public void setNumberItem(boolean isNumber) {
		this.isNumber = isNumber;
	}
	
	public boolean isRemoveItem() {
		return isRemove;
	}
	public void setRemoveItem(boolean isRemove) {
		this.isRemove = isRemove;
	}
	public Bitmap getIcon() {
		return icon;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	

}
