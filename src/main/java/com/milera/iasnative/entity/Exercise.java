/*
 * A group of items with id, type and number, bound from layout JSON.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 大题
 */
public class Exercise {

	public int id;
	public int type;
	public int num;
	public List<Item> item = new ArrayList<Item>();
}
