/*
 * Checks that CardCode reads a nested layout in which parts given as a single object or number
 * become one-element lists, unknown keys are ignored and an absent student ID part stays null.
 */
package com.milera.iasnative.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class CardCodeTest {

	@Test
	public void parsesNestedLayoutWithSingleValuesAsLists() throws Exception {
		// choices is a bare object with an unknownKey; topics is an array whose exercise and item
		// are bare objects; item 71 has optionsIDs 9, and the topic item has a bare rects object
		// and subjectives 55.
		String layout = "{\"card\":{\"width\":1200,\"height\":1800,\"belong\":1,\"recognizerNo\":1000},"
				+ "\"choices\":{\"rect\":{\"x\":10,\"y\":20,\"width\":300,\"height\":200},\"optionCount\":8,\"itemCount\":2,"
				+ "\"unknownKey\":true,"
				+ "\"exercise\":[{\"id\":7,\"type\":1,\"num\":1,\"item\":[{\"id\":70,\"type\":1,\"num\":2,\"optionsnum\":4,"
				+ "\"optionsIDs\":[1,2,3,4]},{\"id\":71,\"type\":6,\"num\":3,\"optionsIDs\":9}]}]},"
				+ "\"topics\":[{\"optionWidth\":20,\"exercise\":{\"id\":8,\"type\":2,\"num\":2,"
				+ "\"item\":{\"id\":80,\"type\":2,\"num\":1,\"rects\":{\"x\":1,\"y\":2,\"width\":3,\"height\":4},\"subjectives\":55}}}]}";
		JSONObject data = new JSONObject();
		// The layout goes in as a string under cardCode, which is the form CardCode parses.
		data.put("cardCode", layout);

		CardCode cardCode = new CardCode(data);

		assertEquals(1200, cardCode.cardInfo.getInt("width"));
		assertEquals(1000, cardCode.cardInfo.getInt("recognizerNo"));
		assertNull(cardCode.studentIDInfo);
		assertEquals(1, cardCode.choices.size());
		Choice choice = cardCode.choices.get(0);
		assertEquals(10, choice.rect.x);
		assertEquals(200, choice.rect.height);
		assertEquals(2, choice.itemCount);
		Item item = choice.exercise.get(0).item.get(0);
		assertEquals(70, item.id);
		assertEquals(Arrays.asList(1, 2, 3, 4), item.optionsIDs);
		assertEquals(Arrays.asList(9), choice.exercise.get(0).item.get(1).optionsIDs);
		Item subjective = cardCode.topics.get(0).exercise.get(0).item.get(0);
		assertEquals(4, subjective.rects.get(0).height);
		assertEquals(Arrays.asList(55), subjective.subjectives);
	}
}
