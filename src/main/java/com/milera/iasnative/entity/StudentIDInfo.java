/*
 * Layout of the student ID area: its rectangles, option box size and spacing, and a total count.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Rect;

/**
 * 学号区域：定位黑块与数字选项的布局
 */
public class StudentIDInfo {

	public Rect rect;
	public Rect blockPiecesRect;
	public int optionWidth;
	public int optionHeight;
	public int optionVSpace;
	public int blockPieceOptionSpace;
	public int total;
}
