/*
 * Turns the measured mark area of each option of one question into an answer. It gives either the
 * letter of the single strongest option, or the letters or indexes of every option whose area
 * reaches a threshold set by its position and derived from area.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

public class ChoiceResult {

	public int id;
	public int area;
	public int minArea;
	/**
	 * One measured value per option in A–E order. When it is null, the string getters return "-"
	 * and getMultipleIndex returns an empty list.
	 */
	public int[] areas;

	/**
	 * 获取单选题选择的答案
	 */
	public String getSingleResult() {
		String maxOption = "-";
		int max = 0;
		if (areas == null) {
			return maxOption;
		}
		for (int i = 0; i < areas.length; i++) {
			// Both comparisons are strict, so a tie keeps the earlier letter. If no value is above
			// minArea and above zero, the result stays "-".
			if (areas[i] > max && areas[i] > minArea) {
				max = areas[i];
				maxOption = num2ABCDE(i);
			}
		}
		return maxOption;
	}

	/**
	 * 获取多选题选择的答案
	 */
	public String getMultipleResult() {
		StringBuilder result = new StringBuilder();
		if (areas == null) {
			return "-";
		}
		for (int i = 0; i < areas.length; i++) {
			// This threshold comes from area, not minArea: with area 200, an A of 180 counts, but
			// a C needs 210.
			int min = getMinArea(i);
			if (areas[i] >= min) {
				result.append(num2ABCDE(i));
			}
			System.out.println(id + ". " + num2ABCDE(i) + " = " + areas[i]);
		}
		return result.length() == 0 ? "-" : result.toString();
	}

	public List<Integer> getMultipleIndex() {
		List<Integer> result = new ArrayList<Integer>();
		if (areas == null) {
			return result;
		}
		for (int i = 0; i < areas.length; i++) {
			int min = getMinArea(i);
			if (areas[i] >= min) {
				result.add(i);
			}
			System.out.println(id + ". " + num2ABCDE(i) + " = " + areas[i]);
		}
		return result;
	}

	private int getMinArea(int i) {
		int min;
		// A, B and any option past D use 90% of area, while C and D use 105%. The int cast
		// truncates, so area 205 gives 184 and 215.
		if (i == 0) {
			min = (int) (area * 0.90);
		} else if (i == 1) {
			min = (int) (area * 0.90);
		} else if (i == 2) {
			min = (int) (area * 1.05);
		} else if (i == 3) {
			min = (int) (area * 1.05);
		} else {
			min = (int) (area * 0.9);
		}
		return min;
	}

	/**
	 * ABCDE
	 */
	private String num2ABCDE(int num) {
		String s = "-";
		// Indexes outside 0–4 map to "-", so a sixth marked option would appear as "-" inside the
		// multiple-answer string.
		switch (num) {
		case 0:
			s = "A";
			break;
		case 1:
			s = "B";
			break;
		case 2:
			s = "C";
			break;
		case 3:
			s = "D";
			break;
		case 4:
			s = "E";
			break;
		default:
			s = "-";
			break;
		}
		return s;
	}

}
