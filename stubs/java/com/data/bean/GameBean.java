// Stand-in for the hall's game bean (no registry serves it): a game's prices.
package com.data.bean;

import java.util.HashMap;
import java.util.Map;

public class GameBean {
	/** Price by "pay<opt>_<seats>". */
	public final Map<String, Object> pay = new HashMap<>();
}
