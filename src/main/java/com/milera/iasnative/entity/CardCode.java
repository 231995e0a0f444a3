/*
 * Turns the card layout, a JSON string held under cardCode, into objects. The card part stays a
 * raw JSONObject, while Jackson binds the student ID, choice and topic parts onto the entity
 * classes' public fields. When an optional part is absent, studentIDInfo stays null and the lists
 * stay empty.
 */
package com.milera.iasnative.entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题卡码：data.cardCode 中的答题卡布局
 */
public class CardCode {

	public JSONObject cardInfo;
	public StudentIDInfo studentIDInfo;
	public List<Choice> choices = new ArrayList<Choice>();
	public List<Topic> topics = new ArrayList<Topic>();

	public CardCode(JSONObject data) throws JSONException, IOException {
		// Throws JSONException when cardCode is missing or is not a JSON object string; a missing
		// card part fails the same way below.
		JSONObject code = new JSONObject(data.getString("cardCode"));
		ObjectMapper objectMapper = new ObjectMapper();
		// Lets a single object or number stand for a one-element list, so choices, exercise, item,
		// rects, optionsIDs or subjectives may come unwrapped; the next setting skips keys that
		// have no field.
		objectMapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		cardInfo = code.getJSONObject("card");
		if (code.has("studentIDInfo")) {
			studentIDInfo = objectMapper.readValue(code.get("studentIDInfo").toString(), StudentIDInfo.class);
		}
		if (code.has("choices")) {
			choices = objectMapper.readValue(code.get("choices").toString(), new TypeReference<List<Choice>>() {});
		}
		if (code.has("topics")) {
			topics = objectMapper.readValue(code.get("topics").toString(), new TypeReference<List<Topic>>() {});
		}
	}
}
