// Stand-in for the game framework's entity object (no registry serves it), backed by org.json.
package com.taurus.core.entity;

import org.json.JSONObject;

public class TObject implements ITObject {
	final JSONObject json;

	public TObject() {
		this(new JSONObject());
	}

	TObject(JSONObject json) {
		this.json = json;
	}

	public static ITObject newInstance() {
		return new TObject();
	}

	public static ITObject newFromJsonData(String data) {
		return new TObject(new JSONObject(data));
	}

	public void putInt(String key, int value) {
		json.put(key, value);
	}

	public void putUtfString(String key, String value) {
		json.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		json.put(key, value);
	}

	public void putTObject(String key, ITObject value) {
		json.put(key, value == null ? null : ((TObject) value).json);
	}

	public void putTArray(String key, ITArray value) {
		json.put(key, value == null ? null : ((TArray) value).json);
	}

	public Integer getInt(String key) {
		return json.has(key) ? json.getInt(key) : null;
	}

	public String getUtfString(String key) {
		return json.optString(key, null);
	}

	public boolean getBoolean(String key) {
		return json.optBoolean(key);
	}

	public ITObject getTObject(String key) {
		JSONObject value = json.optJSONObject(key);
		return value == null ? null : new TObject(value);
	}

	public ITArray getTArray(String key) {
		return json.has(key) ? new TArray(json.getJSONArray(key)) : null;
	}

	public boolean containsKey(String key) {
		return json.has(key);
	}

	public String toJson() {
		return json.toString();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
