/*
 * Hands out one loaded model per model file to every caller. getModel resolves the trimmed name to
 * a file and finds or makes the cache entry keyed by the file's absolute path. Under that entry's
 * lock it returns the held model, or loads a new one when the old one was collected or is stale.
 */
package com.norsavia.models;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loaded models shared by the whole process, one instance per model file. An instance is handed
 * out again until its file changes (IModel.isStale), then the file is loaded anew. Models are
 * held softly, so memory pressure may drop them.
 */
public final class ModelCache {
	private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();

	private static final class Entry {
		/**
		 * Starts empty, so the first getModel on a new entry always loads the file.
		 */
		SoftReference<IModel> model = new SoftReference<>(null);
	}

	private ModelCache() {
	}

	/**
	 * The shared model of that name; throws FileNotFoundException when its file is missing.
	 */
	public static IModel getModel(String modelName) throws Exception {
		if (modelName == null || modelName.trim().isEmpty())
			throw new IllegalArgumentException("No model name given");
		File file = PlatformSettings.GetModelFileFromName(modelName.trim());
		if (!file.exists())
			throw new FileNotFoundException("Model file " + file + " doesn't exist");
		Entry entry = CACHE.computeIfAbsent(file.getAbsolutePath(), k -> new Entry());
		// Locking the entry rather than the map lets different files load at the same time, while
		// two callers of one file load it only once.
		synchronized (entry) {
			IModel model = entry.model.get();
			if (model == null || model.isStale()) {
				model = new ModelFile(file).getModel();
				entry.model = new SoftReference<>(model);
			}
			return model;
		}
	}
}
