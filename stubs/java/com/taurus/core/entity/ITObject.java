// Stand-in for the game framework's entity object (no registry serves it): a JSON object.
package com.taurus.core.entity;

public interface ITObject {
	void putInt(String key, int value);

	void putUtfString(String key, String value);

	void putBoolean(String key, boolean value);

	void putTObject(String key, ITObject value);

	void putTArray(String key, ITArray value);

	/** The value, or null when the key is absent. */
	Integer getInt(String key);

	String getUtfString(String key);

	boolean getBoolean(String key);

	ITObject getTObject(String key);

	ITArray getTArray(String key);

	boolean containsKey(String key);

	String toJson();
}
