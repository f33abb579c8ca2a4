// Stand-in for the game framework's entity array (no registry serves it): a JSON array.
package com.taurus.core.entity;

public interface ITArray {
	void addInt(int value);

	void addTObject(ITObject value);

	int getInt(int index);

	ITObject getTObject(int index);

	int size();

	String toJson();
}
