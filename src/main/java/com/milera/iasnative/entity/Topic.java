/*
 * Written-answer area: answer box size, and exercises whose items carry answer rectangles.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 主观题区域
 */
public class Topic {

	public int optionWidth;
	public int optionHeight;
	public List<Exercise> exercise = new ArrayList<Exercise>();
}
