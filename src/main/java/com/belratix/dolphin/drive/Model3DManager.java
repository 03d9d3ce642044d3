/*
 * Lazily created singleton that caches parsed models by file name. Each asset is parsed once, and
 * every later call with that name returns the same Model3D. A failed load returns null and is not
 * cached, so the next call tries again.
 */
package com.belratix.dolphin.drive;

import java.util.HashMap;
import java.util.Map;

public class Model3DManager {

	private static Model3DManager instance = null;
	private Map<String, Model3D> models;
	
	public Model3DManager() {
		models = new HashMap<String, Model3D>();
	}
	
	public Model3D loadWithFileName(String fileName) {
		Model3D model3D = models.get(fileName);
		if (model3D == null) {
			model3D = new Model3D();
			final boolean success = model3D.loadWithFileName(fileName);
			if (success) {
				models.put(fileName, model3D);
			}
			else {
				model3D = null;
			}
		}
		return model3D;
	}
	
	public static Model3DManager instance() {
		if (instance == null) {
			instance = new Model3DManager();
		}
		return instance;
	}
}
