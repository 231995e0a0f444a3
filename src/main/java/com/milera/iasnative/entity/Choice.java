/*
 * Layout of one choice area, bound from layout JSON: its rectangles, option box size and spacing,
 * option and item counts, and its exercises.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * 选择题区域：定位黑块与选项的布局
 */
public class Choice {

	public Rect rect;
	public Rect blockPiecesRect;
	public int optionWidth;
	public int optionHeight;
	public int optionVSpace;
	public int blockPieceOptionSpace;
	public int optionCount;
	public int itemCount;
	public int total;
	public List<Exercise> exercise = new ArrayList<Exercise>();
}
