/*
 * Tests GPSUtil.isDistanceNear on longitude,latitude strings. Points count as near only within the
 * given distance, and a missing position or one without a comma counts as near.
 */
package com.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GPSUtilTest {
	@Test
	void nearOnlyWithinTheMeasure() {
		// about 11 m apart, then about 111 km apart
		assertTrue(GPSUtil.isDistanceNear("116.40000,39.90000", "116.40000,39.90010", 100));
		assertFalse(GPSUtil.isDistanceNear("116.40000,39.90000", "116.40000,39.90010", 5));
		assertFalse(GPSUtil.isDistanceNear("116.4,39.9", "116.4,40.9", 100));
	}

	@Test
	void missingOrCommaLessPositionCountsAsNear() {
		// Positions that cannot be compared do not block a join.
		assertTrue(GPSUtil.isDistanceNear(null, "116.4,40.9", 100));
		assertTrue(GPSUtil.isDistanceNear("116.4 39.9", "116.4,40.9", 100));
	}
}
