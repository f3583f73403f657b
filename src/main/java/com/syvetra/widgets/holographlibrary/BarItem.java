package com.syvetra.widgets.holographlibrary;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Region;

/**
 * One day of the BarGraph: a top bar (safe count) and a bottom bar (threat count), their colours,
 * the axis label, and the paths and regions BarGraph lays them out in for drawing and touches.
 */
public class BarItem {

	private String label = "";
	private int labelColor = Color.DKGRAY;

	// Top bar
	private int value = 0;
	private int color = Color.DKGRAY;
	private int valueColor = Color.DKGRAY;
	private final Path path = new Path();
	private final Region region = new Region();

	// Bottom bar
	private int bottomValue = 0;
	private int bottomColor = Color.RED;
	private int bottomValueColor = Color.RED;
	private final Path bottomPath = new Path();
	private final Region bottomRegion = new Region();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}

	// Colour of the top bar
	public void setValueColor(int color) {
		this.color = color;
	}

	// Colour of the text with the top bar's value
	public void setValueLabelColor(int color) {
		this.valueColor = color;
	}

	// Colour of the bottom bar
	public void setThreatColor(int color) {
		this.bottomColor = color;
	}

	// Colour of the text with the bottom bar's value
	public void setThreatLabelColor(int color) {
		this.bottomValueColor = color;
	}

	// The top bar's value
	public void setSafeCount(int count) {
		this.value = count;
	}

	// The bottom bar's value
	public void setThreatCount(int count) {
		this.bottomValue = count;
	}

	public int getValue() {
		return value;
	}

	public int getBottomValue() {
		return bottomValue;
	}

	public String getValueString() {
		return String.valueOf(value);
	}

	public String getBottomValueString() {
		return String.valueOf(bottomValue);
	}

	public int getColor() {
		return color;
	}

	// The top bar's colour at half opacity, drawn while the bar is touched
	public int getHighlightColor() {
		return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
	}

	public int getBottomColor() {
		return bottomColor;
	}

	public int getValueColor() {
		return valueColor;
	}

	public int getBottomValueColor() {
		return bottomValueColor;
	}

	public Path getPath() {
		return path;
	}

	public Path getBottomPath() {
		return bottomPath;
	}

	public Region getRegion() {
		return region;
	}

	public Region getBottomRegion() {
		return bottomRegion;
	}
}
