/*
 * Measures the great-circle distance in metres between two "longitude,latitude" strings with the
 * haversine formula, and uses it to test whether two players are within a given range.
 */
package com.game;

import com.taurus.core.util.StringUtil;

public class GPSUtil {

	private static double radian(double lngLat) {
		return lngLat * Math.PI / 180.0;
	}
	/**
	 * Earth's equatorial radius in metres.
	 */
	private static final double EARTH_RADIUS = 6378137;
	/**
	 * 计算两坐标之间的距离
	 * @param gps1
	 * @param gps2
	 * @return 距离（米）
	 */
	public static double getDistance(String gps1,String gps2) {
		// Any missing coordinate gives a distance of 0, so isDistanceNear then returns true.
		if(!isOpenGPS(gps1)||!isOpenGPS(gps2)) {//当gps未获取时，默认为0，即视为不开启GPS			
			return 0;
		}
		String[] gps1Arr = gps1.split(",");
		String[] gps2Arr = gps2.split(",");
		// Index 1 is latitude and index 0 is longitude, so "113.0,23.0" gives lng 113 and lat 23.
		Double lat1 = Double.parseDouble(gps1Arr[1]);
		Double lng1 = Double.parseDouble(gps1Arr[0]);
		Double lat2 = Double.parseDouble(gps2Arr[1]);
		Double lng2 = Double.parseDouble(gps2Arr[0]);

		double radLat1 = radian(lat1);
		double radLat2 = radian(lat2);
		double a = radLat1 - radLat2;
		double b = radian(lng1) - radian(lng2);
		double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		distance = distance * EARTH_RADIUS;
		// Rounds to four decimal places, so 1234.567891 becomes 1234.5679.
		distance = Math.round(distance * 10000) / 10000.0;

		return distance;
	}
	/**
	 * 判断两坐标是否位于同一个地址
	 * @param gps1
	 * @param gps2
	 * @param measure 距离标尺（米）
	 * @return
	 */
	public static boolean isDistanceNear(String gps1,String gps2,int measure) {
		double distance = getDistance(gps1, gps2);
		return distance <= measure;
	}
	
	public static boolean isOpenGPS(String gps){
		// Only checks for a non-empty string with a comma; it does not check that the numbers
		// parse.
		return StringUtil.isNotEmpty(gps)&&gps.contains(",");
	}
	
	public static void main(String[] args) {
	}

}
