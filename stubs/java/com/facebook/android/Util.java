/*
 * Stand-in for com.facebook.android.Util of the old Facebook Android SDK, with only parseJson:
 * a Graph answer as a JSONObject, or a FacebookError when the answer is an error.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (response.equals("true")) {
			response = "{value : true}";
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.getString("message"));
		}
		return json;
	}
}
