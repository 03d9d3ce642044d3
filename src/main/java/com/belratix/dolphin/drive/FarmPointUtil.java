/*
 * Converts a FarmPoint to a world Vertex through Vertex.serverPointToVertex.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

public class FarmPointUtil {
	public static Vertex convertToVertex(FarmPoint point) {
		return Vertex.serverPointToVertex(point.x, point.z);
	}
}
