/*
 * Receives one recognition's outcome: the result object, or an error code and message.
 */
package com.milera.iasnative.entity;

import org.json.JSONObject;

/**
 * 答题卡识别结果回调
 */
public interface RecognizerCallback {

	void onSuccess(JSONObject map);

	void OnError(int errCode, String errMsg);
}
