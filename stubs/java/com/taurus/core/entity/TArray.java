// Stand-in for the game framework's entity array (no registry serves it), backed by org.json.
package com.taurus.core.entity;

import org.json.JSONArray;

public class TArray implements ITArray {
	final JSONArray json;

	public TArray() {
		this(new JSONArray());
	}

	TArray(JSONArray json) {
		this.json = json;
	}

	public static ITArray newInstance() {
		return new TArray();
	}

	public static ITArray newFromJsonData(String data) {
		return new TArray(new JSONArray(data));
	}

	public void addInt(int value) {
		json.put(value);
	}

	public void addTObject(ITObject value) {
		json.put(((TObject) value).json);
	}

	public int getInt(int index) {
		return json.getInt(index);
	}

	public ITObject getTObject(int index) {
		return new TObject(json.getJSONObject(index));
	}

	public int size() {
		return json.length();
	}

	public String toJson() {
		return json.toString();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
