/*
 * Reads and writes model files made of a text header line ("magic:class:description"), then, for
 * the version-2 format, six pipe-separated lines of input/output names, mins and maxs, then a
 * Java-serialized IModel. Opening a ModelFile from disk reads only the header and metadata;
 * getModel deserializes the model lazily and keeps it. Saving writes to a "_tmp" sibling,
 * preserves the old file as "_old", then moves the tmp file over the target. Opening retries
 * briefly while that swap is under way. A static cache keeps just output names per file, checked
 * against modification time and length.
 */
package com.norsavia.models;

import com.norsavia.common.PlatformSettings;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.ui.LocaleData;
import com.norsavia.utils.GriffinObjectInputStream;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;

public class ModelFile {
	// version 1 file format stores class name and description
	private static final String MODEL_FILE_MAGIC_STRING_VERSION1 = "GMODEL 1.0";
	// version 2 should also store input/output names
	private static final String MODEL_FILE_MAGIC_STRING_VERSION2 = "GMODEL 2.0";
	// swap of _tmp may race deserialization; bound brief retries to avoid hanging
	// live model load.
	private static final long SWAP_RETRY_INTERVAL_MS = 20;
	/**
	 * With 20 ms sleeps, a 300 ms budget allows roughly 15 retries before giving up.
	 */
	private static final long SWAP_RETRY_BUDGET_MS = 300;

	public ModelFile(String modelName) throws Exception {
		this(PlatformSettings.GetModelFileFromName(modelName));
	}

	/**
	 * Reads only the header and metadata; the model object itself is not deserialized here. A
	 * version-1 file leaves inputNames null, so metaDataLoaded stays false and the getters later
	 * fall back to deserializing the whole model.
	 */
	public ModelFile(File file) throws Exception {
		// load from a saved file
		modelPath = file;

		ModelFileInputStream modelInputStream = null;
		try {
			modelInputStream = openModelStream(modelPath);
			setModelClassName(modelInputStream.getModelClassName());
			setDescription(modelInputStream.getDescription());
			inputNames = modelInputStream.getInputs();
			inputMins = modelInputStream.getInputMins();
			inputMaxs = modelInputStream.getInputMaxs();
			outputNames = modelInputStream.getOutputs();
			outputMins = modelInputStream.getOutputMins();
			outputMaxs = modelInputStream.getOutputMaxs();
			metaDataLoaded = (inputNames != null);
		} finally {
			if (modelInputStream != null)
				modelInputStream.close();
		}
	}

	public ModelFile(IModel model) {
		// create a new model file for the given model
		setModel(model);
	}

	/**
	 * Load a model and get its metadata
	 * 
	 * @param name The name of the model
	 * @return The model as an IModel
	 * @throws Exception
	 */
	public static IModel loadModel(String name) throws Exception {
		ModelFile file = new ModelFile(PlatformSettings.GetModelFileFromName(name));
		return file.getModel();
	}

	private static final ConcurrentHashMap<String, CachedOutputNames> OUTPUT_NAME_CACHE = new ConcurrentHashMap<>();

	/**
	 * One cache entry: the names plus the file stamp they were read under.
	 */
	private static final class CachedOutputNames {
		final long lastModified;
		final long length;
		final String[] names;

		CachedOutputNames(long lastModified, long length, String[] names) {
			this.lastModified = lastModified;
			this.length = length;
			this.names = names;
		}

		boolean matches(File file) {
			// A lastModified of 0 is what File.lastModified returns when the time cannot be read,
			// so such an entry never matches and is always reloaded.
			return lastModified != 0 && lastModified == file.lastModified() && length == file.length();
		}
	}

	/**
	 * Load a model output name metadata, using a cached copy of the name if the
	 * model file has not changed.
	 *
	 * <p>
	 * Keep the cache limited to names so long-running callers do not keep resident
	 * model objects in memory.
	 */
	public static String[] cachedOutputNames(String modelName) throws Exception {
		File file = PlatformSettings.GetModelFileFromName(modelName);
		String key = file.getAbsolutePath();
		CachedOutputNames cached = OUTPUT_NAME_CACHE.get(key);
		if (cached != null && cached.matches(file))
			return cached.names;

		// The stamp is taken before reading and checked again after. Names are cached only if the
		// file did not change in between, so data read during a replacement is not stored under
		// the new stamp. Null names are never cached.
		long lastModified = file.lastModified();
		long length = file.length();
		ModelFile modelFile = new ModelFile(file);
		String[] names = modelFile.getOutputNames();
		if (names != null && lastModified != 0 && lastModified == file.lastModified() && length == file.length())
			OUTPUT_NAME_CACHE.put(key, new CachedOutputNames(lastModified, length, names));
		return names;
	}

	private File modelPath = null;

	public File getModelPath() {
		return modelPath;
	}

	// class name
	protected String modelClassName;

	public String getModelClassName() {
		return modelClassName;
	}

	public void setModelClassName(String modelClassName) {
		this.modelClassName = modelClassName;
	}

	// description
	protected String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	// model metadata
	String[] inputNames = null;
	double[] inputMins = null;
	double[] inputMaxs = null;
	String[] outputNames = null;
	double[] outputMins = null;
	double[] outputMaxs = null;
	boolean metaDataLoaded = false;

	/**
	 * Sets the flag first so the fallback runs at most once, even on failure. Any exception is
	 * swallowed, leaving the metadata fields null. As a side effect, the deserialized model stays
	 * in the model field.
	 */
	private void getModelMetaDataForOldModels() {
		try {
			metaDataLoaded = true;
			// for older model files which hadn't yet stored i/o names
			IModel tmpModel = getModel();
			inputNames = tmpModel.getInputNames();
			inputMins = tmpModel.getInputMins();
			inputMaxs = tmpModel.getInputMaxs();
			outputNames = tmpModel.getOutputNames();
			outputMins = tmpModel.getOutputMins();
			outputMaxs = tmpModel.getOutputMaxs();
		} catch (Exception ex) {
		}
	}

	public String[] getInputNames() {
		if (!metaDataLoaded)
			getModelMetaDataForOldModels();
		return inputNames;
	}

	public double[] getInputMins() {
		if (!metaDataLoaded)
			getModelMetaDataForOldModels();
		return inputMins;
	}

	public double[] getInputMaxs() {
		if (!metaDataLoaded)
			getModelMetaDataForOldModels();
		return inputMaxs;
	}

	public String[] getOutputNames() {
		if (!metaDataLoaded)
			getModelMetaDataForOldModels();
		return outputNames;
	}

	public double[] getOutputMins() {
		if (!metaDataLoaded)
			getModelMetaDataForOldModels();
		return outputMins;
	}

	public double[] getOutputMaxs() {
		if (!metaDataLoaded)
			getModelMetaDataForOldModels();
		return outputMaxs;
	}

	// model instance
	IModel model = null;

	/**
	 * Deserializes once and reuses the result. When there is no path, as after ModelFile(IModel),
	 * the model given to setModel is returned. openModelStream has already consumed the header
	 * lines, so the object stream starts at the serialized model. The name is set before
	 * modelDeserialized is called.
	 */
	public IModel getModel() throws Exception {
		if (model == null && modelPath != null) {
			ModelFileInputStream modelInputStream = null;
			try {
				modelInputStream = openModelStream(modelPath);
				try (GriffinObjectInputStream objIn = new GriffinObjectInputStream(modelInputStream)) {
					model = (IModel) objIn.readObject();
					model.setName(PlatformSettings.GetModelNameFromFile(modelPath));
					// let the model finish setting itself up after deserialization
					model.modelDeserialized();
				}
			} finally {
				if (modelInputStream != null)
					modelInputStream.close();
			}
		}
		return model;
	}

	public void setModel(IModel model) {
		setModelClassName(model.getClass().getName());
		setDescription(model.getDescription());
		this.model = model;
	}

	// save the model file
	public void saveModel() throws Exception {
		File file = PlatformSettings.GetModelFileFromName(model.getName());
		saveModel(file);
	}

	/**
	 * The order matters. The complete tmp file is written first, then the old file is preserved,
	 * then the move replaces it. A failure before the move leaves the existing model file
	 * unchanged.
	 */
	public void saveModel(File file) throws Exception {
		// write to a tmp file first so a failed save leaves the live model intact
		File tmpFile = new File(file.getAbsolutePath() + "_tmp");

		ModelFileOutputStream outStream = new ModelFileOutputStream(tmpFile, model.getClass().getName(),
				description, model.getInputNames(), model.getInputMins(), model.getInputMaxs(), model.getOutputNames(),
				model.getOutputMins(), model.getOutputMaxs());
		// The changed flag is cleared before writing, so it is false in the serialized copy as
		// well.
		model.setModelChanged(false);
		try {
			try (ObjectOutputStream objOut = new ObjectOutputStream(outStream)) {
				objOut.writeObject(model);
			}
		} finally {
			outStream.close();
		}

		if (file.exists()) {
			if ((model instanceof NeuralNetModel) && ((NeuralNetModel) model).isDeserializedFromObjectGraph()) {
				File ogBackup = new File(file.getAbsolutePath() + ".og");
				Files.copy(file.toPath(), ogBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			keepPreviousModel(file);
		}

		replaceWithCompletedModel(tmpFile, file);

		// let users on other accounts read the saved model
		file.setReadable(true, false);
		// Write permission is granted to the owner only.
		file.setWritable(true, true);
	}

	/**
	 * Only FileNotFoundException is retried, and only while replacementInProgress shows the target
	 * missing but its "_tmp" present, which is the window during a save's move. Header errors and
	 * other IOExceptions propagate at once. An interrupt restores the thread's interrupt flag and
	 * rethrows the last failure.
	 */
	private ModelFileInputStream openModelStream(File file)
			throws FileNotFoundException, com.norsavia.utils.InvalidArgumentException, IOException {
		try {
			return new ModelFileInputStream(file);
		} catch (FileNotFoundException firstFailure) {
			if (!replacementInProgress(file))
				throw firstFailure;

			FileNotFoundException lastFailure = firstFailure;
			long deadline = System.currentTimeMillis() + SWAP_RETRY_BUDGET_MS;
			while (System.currentTimeMillis() < deadline) {
				try {
					Thread.sleep(SWAP_RETRY_INTERVAL_MS);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					throw lastFailure;
				}
				try {
					return new ModelFileInputStream(file);
				} catch (FileNotFoundException retryFailure) {
					lastFailure = retryFailure;
					if (!replacementInProgress(file))
						throw lastFailure;
				}
			}
			throw lastFailure;
		}
	}

	private static boolean replacementInProgress(File file) {
		return !file.exists() && new File(file.getAbsolutePath() + "_tmp").exists();
	}

	/**
	 * Files.createLink fails if the link already exists, so an existing "_old" is deleted first;
	 * if it cannot be deleted, it is overwritten by a copy. A hard link still points at the old
	 * data after the later move replaces the target's directory entry.
	 */
	private static void keepPreviousModel(File file) throws IOException {
		File previous = new File(file.getAbsolutePath() + "_old");
		// keep the previous model as _old, as a hard link where possible, else a copy
		if (previous.exists() && !previous.delete()) {
			Files.copy(file.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		try {
			Files.createLink(previous.toPath(), file.toPath());
		} catch (UnsupportedOperationException | IOException ex) {
			Files.copy(file.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Makes up to 5 attempts with 50 ms pauses. It stops early if the tmp file has disappeared,
	 * since there is then nothing left to move.
	 */
	private static void replaceWithCompletedModel(File tmpFile, File file) throws IOException {
		// retry the move a few times while the tmp file is still there
		IOException lastFailure = null;
		for (int attempt = 0; attempt < 5; attempt++) {
			try {
				moveCompletedModel(tmpFile, file);
				return;
			} catch (IOException ex) {
				lastFailure = ex;
				if (attempt == 4 || !tmpFile.exists())
					throw lastFailure;
				try {
					Thread.sleep(50);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					throw lastFailure;
				}
			}
		}
		throw lastFailure;
	}

	/**
	 * Tries an atomic replace first and falls back to a plain replacing move where the file system
	 * does not support atomic moves.
	 */
	private static void moveCompletedModel(File tmpFile, File file) throws IOException {
		try {
			Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException ex) {
			Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Writes the version-2 header and the six metadata lines on construction, so the caller's
	 * ObjectOutputStream appends the serialized model after them. This is the same layout
	 * ModelFileInputStream reads. Each value is followed by "|"; for example, inputs {"a","b"}
	 * become the line "a|b|". A null array throws NullPointerException in the for-each loop.
	 */
	class ModelFileOutputStream extends FileOutputStream {
		public ModelFileOutputStream(File file, String modelClassName, String description, String[] inputs,
				double[] inputMins, double[] inputMaxs, String[] outputs, double[] outputMins, double[] outputMaxs)
				throws Exception {
			super(file);
			writeHeader(modelClassName, description);
			writeStringTokens(inputs);
			writeDoubles(inputMins);
			writeDoubles(inputMaxs);
			writeStringTokens(outputs);
			writeDoubles(outputMins);
			writeDoubles(outputMaxs);
		}

		private void writeHeader(String className, String description) throws IOException {
			String header = MODEL_FILE_MAGIC_STRING_VERSION2 + ":" + className + ":" + description + "\n";
			byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
			write(headerBytes);
		}

		private void writeStringTokens(String[] tokens) throws IOException {
			StringBuilder builder = new StringBuilder();
			for (String tok : tokens) {
				builder.append(tok).append("|");
			}
			builder.append("\n");
			byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
			write(bytes);
		}

		private void writeDoubles(double[] values) throws IOException {
			StringBuilder builder = new StringBuilder();
			for (double val : values) {
				builder.append(val).append("|");
			}
			builder.append("\n");
			byte[] bytes = builder.toString().getBytes();
			write(bytes);
		}
	}

	class ModelFileInputStream extends FileInputStream {
		protected String modelClassName = "";
		protected String description = "";
		/**
		 * These stay null for a version-1 file; the outer constructor uses a null inputs to detect
		 * that case.
		 */
		protected String[] inputs = null;
		protected String[] outputs = null;
		protected double[] inputMins = null;
		protected double[] inputMaxs = null;
		protected double[] outputMins = null;
		protected double[] outputMaxs = null;

		public ModelFileInputStream(File file)
				throws FileNotFoundException, com.norsavia.utils.InvalidArgumentException, IOException {
			super(file);
			String header = readLine();
			// Fewer than two tokens means there is no class name after the magic, so the header is
			// rejected.
			String[] tokens = TextUtils.tokenize(header, ':', 3);
			if (tokens.length < 2)
				throw new com.norsavia.utils.InvalidArgumentException(
						LocaleData.getMessage("Invalid model file"));
			if (tokens[0].equals(MODEL_FILE_MAGIC_STRING_VERSION1)) {
				modelClassName = tokens[1];
				if (tokens.length > 2)
					description = tokens[2];
				else
					description = "";
			} else if (tokens[0].equals(MODEL_FILE_MAGIC_STRING_VERSION2)) {
				modelClassName = tokens[1];
				if (tokens.length > 2)
					description = tokens[2];
				else
					description = "";

				inputs = tokenizeString(readLine());
				inputMins = tokenizeDoubles(readLine());
				inputMaxs = tokenizeDoubles(readLine());
				outputs = tokenizeString(readLine());
				outputMins = tokenizeDoubles(readLine());
				outputMaxs = tokenizeDoubles(readLine());

			} else
				throw new com.norsavia.utils.InvalidArgumentException(
						LocaleData.getMessage("Invalid model version"));
		}

		private String[] tokenizeString(String line) {
			// Strips one trailing "|" before splitting on "|", so "a|b|" yields two tokens rather
			// than a trailing empty one.
			return TextUtils.tokenize(line.endsWith("|") ? line.substring(0, line.length() - 1) : line, '|', true);
		}

		private double[] tokenizeDoubles(String line) {
			String[] tokens = TextUtils.tokenize(line.endsWith("|") ? line.substring(0, line.length() - 1) : line, '|', true);
			double[] retval = new double[tokens.length];
			for (int i = 0; i < retval.length; i++)
				retval[i] = Double.parseDouble(tokens[i]);
			return retval;

		}

		public String getDescription() {
			return description;
		}

		public String getModelClassName() {
			return modelClassName;
		}

		public String[] getInputs() {
			return inputs;
		}

		public String[] getOutputs() {
			return outputs;
		}

		public double[] getInputMins() {
			return inputMins;
		}

		public double[] getInputMaxs() {
			return inputMaxs;
		}

		public double[] getOutputMins() {
			return outputMins;
		}

		public double[] getOutputMaxs() {
			return outputMaxs;
		}

		/**
		 * Returns the bytes up to, but not including, '\n', or up to end of file, which may give
		 * an empty string. The bytes are decoded as UTF-8 only after the whole line is collected,
		 * so multi-byte characters are never split.
		 */
		private String readLine() throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int b;
			// stop at end of line or end of file
			while ((b = read()) != -1 && (char) b != '\n') {
				buffer.write(b);
			}
			return buffer.toString(StandardCharsets.UTF_8);
		}

		@Override
		public void reset() throws IOException {
			super.reset();
			readLine();
			readLine();
			readLine();
		}

	}

}
