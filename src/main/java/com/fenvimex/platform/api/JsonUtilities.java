/*
 * Static helpers that build JSON from name-value pairs and read required or optional members of a
 * JSONObject.
 */
package com.fenvimex.platform.api;

import com.fenvimex.platform.NPLog;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtilities
{
	public static JSONObject convertToJson(String string) throws JSONException
	{
        // Logs the whole input at verbose level; malformed text then throws JSONException.
        NPLog.v("Platform", "JSON converting: " + string);
		JSONObject json = new JSONObject(string);
		return json;
	}
    
    /**
     * Values go in as raw JSON text: pairs a=1 and b="x", quotes included, give {"a":1, "b":"x"},
     * while b=x makes the parse throw. An empty list gives {}.
     */
    public static JSONObject convertToJson(List<NameValuePair> array)
            throws JSONException
    {
        StringBuilder builder = new StringBuilder();
        
        builder.append("{");

        int count = array.size();
        for (int i = 0; i < count; ++i)
        {
            NameValuePair param = array.get(i);
            builder.append("\"" + param.getName() + "\"");
            builder.append(":");
            builder.append(param.getValue());
            if (i < count - 1) {
            	builder.append(", ");
            }
        }
        
        builder.append("}");
        JSONObject json = convertToJson(builder.toString());
        NPLog.v("Platform", "JSON: " + json.toString());
        
        return json;
    }

    /**
     * Returns unparsed text; null or empty values become "". Other values are quoted without
     * escaping, so 5 becomes the string "5".
     */
    public static String convertToJsonString(List<NameValuePair> array) {
        StringBuilder builder = new StringBuilder();
        
        builder.append("{");

        int count = array.size();
        for (int i = 0; i < count; ++i)
        {
            final NameValuePair param = array.get(i);
            builder.append("\"" + param.getName() + "\"");
            builder.append(":");
            final String value = param.getValue();
            if (value == null || value.equals("")) {
                builder.append("\"\"");
            } else {
                // Values that already look like a JSON object or string are inserted as is
                final char head = value.charAt(0);
                if (head == '{' || head == '"') {
                    builder.append(value);
                } else {
                    builder.append("\"" + param.getValue() + "\"");
                }
            }
            if (i < count - 1) {
                builder.append(",");
            }
        }

        builder.append("}");
        return builder.toString();
    }

	public static JSONObject getJSONObjectByName(JSONObject json, String name, boolean isNullAllowed)
			throws JSONException
	{
		JSONObject obj = null;
		// isNull is true for both a missing name and an explicit JSON null.
		if (json.isNull(name)) {
			if (!isNullAllowed) {
				throw new JSONException(name + " is null");
			}
		}
		else {
			// With nulls allowed, a present value that is not an object also yields null instead
			// of an exception.
			if (isNullAllowed) {
				try {
					obj = json.getJSONObject(name);
				}
				catch (JSONException e) {
					/* ignore */
				}
			}
			else {
				obj = json.getJSONObject(name);
			}
		}
		return obj;
	}

	public static String getStringByName(JSONObject json, String name, boolean isNullAllowed)
			throws JSONException
	{
		String str = null;
		if (json.isNull(name)) {
			if (!isNullAllowed) {
				throw new JSONException(name + " is null");
			}
		}
		else {
			// getString turns a non-string value into its text, so an object member comes back as
			// JSON text, as DeviceAuth.parsePerson needs.
			str = json.getString(name);
		}
		return str;
	}
}
