/*
 * One question of the layout: ids and option ids for choices, or answer rectangles paired with
 * subjective ids for written answers.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * 小题
 */
public class Item {

	public int id;
	public int type;
	public int num;
	public int optionsnum;
	public List<Integer> optionsIDs = new ArrayList<Integer>();
	public Rect rect;
	public List<Rect> rects = new ArrayList<Rect>();
	public List<Integer> subjectives = new ArrayList<Integer>();
}
