/*
 * Value holder for one row of a list: its texts, row kind, three resource ids, visibility and
 * checked flags, and a click listener. The constructor sets every field, and the getters expose
 * them read-only, though code in the same package can still write the fields directly.
 */
package com.syvetra.pandaav;

import android.view.View;

/**
 * Holds information about the properties of an item in a list
 */
public class ListItem {

	/**
	 * Kind of row the item represents; the constructor stores whatever value is passed, including
	 * null.
	 */
	public static enum ItemType{
		HEADER,
		CHECKBOX,
		CATEGORY,
		LAUNCHER
	}
	boolean visible;
			
	String title;
	String subtitle;
	ItemType type;
	boolean checked;
	View.OnClickListener clickListener;
	
	/**
	 * Three resource ids whose meaning is left to the code that renders the item; they are stored
	 * as given without checks.
	 */
	int primaryResId;
	int secondaryResId;
	int tertiaryResId;

	/**
	 * Argument order differs from field order: secondaryResId comes before tertiaryResId, and
	 * visible and checked come before subtitle and the listener.
	 */
	public ListItem(String title, ItemType type, int primaryResId, int secondaryResId, int tertiaryResId, boolean visible, boolean checked, String subtitle, View.OnClickListener listener) {
		
		this.title = title;
		this.type = type;
		
		this.primaryResId = primaryResId;
		this.tertiaryResId = tertiaryResId;
		this.secondaryResId = secondaryResId;
		this.visible = visible;
		
		this.checked = checked;
		this.subtitle = subtitle;
		
		this.clickListener = listener;
	}
	
	public String getTitle(){
		return title;
	}
	
	public ItemType getType(){
		return type;
	}
	
	public int getPrimaryResId(){
		return primaryResId;
	}
	
	public int getSecondaryResId(){
		return secondaryResId;
	}
	
	public int getTertiaryResId(){
		return tertiaryResId;
	}
	
	public boolean isChecked(){
		return checked;
	}
	
	public boolean isVisible(){
		return visible;
	}
	
	public String getSubtitle(){
		return subtitle;
	}
	
	public View.OnClickListener getClickListener() {
		return clickListener;
	}
}
