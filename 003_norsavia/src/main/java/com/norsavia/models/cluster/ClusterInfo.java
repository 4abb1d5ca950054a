/*
 * Describes one cluster as optional inclusive bounds per variable, and drives its data files.
 * getRejectReason decides membership. appendToClusterFile streams member rows to the cluster file
 * through a writer kept open between calls, and closeWriter ends that file. purgeCluster then
 * reads the file back (or the earlier purged file), drops outliers and caps the row count. The two
 * counters record those stages for getClusterInfo. The writer must be closed before purging, since
 * buffered rows reach the disk only on flush or close.
 */
package com.norsavia.models.cluster;

import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A cluster of data rows: the rows whose cluster variables lie in its ranges. While clustering it
 * collects its rows in a file &lt;folder&gt;/&lt;name&gt;.csv and purges them into
 * &lt;name&gt;_purged.csv.
 */
public class ClusterInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String[] variableNames;
	private double[] mins;
	private boolean[] useMin;
	private double[] maxs;
	private boolean[] useMax;
	private boolean significant;
	private String clusterFolderName;
	private int numPatterns;
	private int numPurgedPatterns;

	/**
	 * Transient, so a deserialized cluster has no open writer and no counter, and its next append
	 * starts the cluster file afresh.
	 */
	private transient ReasonsCounter reasonsCounter;
	private transient BufferedWriter writer;

	/**
	 * Any argument may be null; a variable's range bound counts only where useMin/useMax is set.
	 */
	public ClusterInfo(String clusterFolderName, String name, String[] variableNames, double[] mins,
			boolean[] useMin, double[] maxs, boolean[] useMax) {
		this.clusterFolderName = clusterFolderName;
		this.name = name;
		// Missing arrays become arrays of the variables' length. With a null variableNames they
		// are all empty and every row is accepted; unset use flags mean no bounds.
		this.variableNames = variableNames != null ? variableNames : new String[0];
		int n = this.variableNames.length;
		this.mins = mins != null ? mins : new double[n];
		this.useMin = useMin != null ? useMin : new boolean[n];
		this.maxs = maxs != null ? maxs : new double[n];
		this.useMax = useMax != null ? useMax : new boolean[n];
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getVariableNames() {
		return variableNames;
	}

	public double[] getMins() {
		return mins;
	}

	public boolean[] getUseMin() {
		return useMin;
	}

	public double[] getMaxs() {
		return maxs;
	}

	public boolean[] getUseMax() {
		return useMax;
	}

	/**
	 * Replaces the cluster's variables and their ranges (arrays of the same length).
	 */
	public void setRanges(String[] variableNames, double[] mins, boolean[] useMin, double[] maxs, boolean[] useMax) {
		this.variableNames = variableNames;
		this.mins = mins;
		this.useMin = useMin;
		this.maxs = maxs;
		this.useMax = useMax;
	}

	public void setClusterFolderName(String clusterFolderName) {
		this.clusterFolderName = clusterFolderName;
	}

	public ReasonsCounter getReasonsCounter() {
		return reasonsCounter;
	}

	public void setReasonsCounter(ReasonsCounter reasonsCounter) {
		this.reasonsCounter = reasonsCounter;
	}

	public boolean isSignificant() {
		return significant;
	}

	public void setSignificant(boolean significant) {
		this.significant = significant;
	}

	/**
	 * Null when the values (in the order of getVariableNames) lie in the cluster, else why not.
	 * Bounds are inclusive.
	 */
	public String getRejectReason(double[] values) {
		// Checks the variables in order and reports the first failure; values needs at least as
		// many entries as variableNames. Example: with min 0 and max 10 in use, 10 passes and 10.5
		// gives "above max".
		for (int i = 0; i < variableNames.length; i++) {
			if (DoubleMath.IsBad(values[i]))
				return variableNames[i] + " bad value";
			if (useMin[i] && values[i] < mins[i])
				return variableNames[i] + " below min";
			if (useMax[i] && values[i] > maxs[i])
				return variableNames[i] + " above max";
		}
		return null;
	}

	private File getClusterFile() {
		// Adds .csv only when it is missing, ignoring case: the name a gives a.csv, and A.CSV
		// stays A.CSV.
		return new File(clusterFolderName, name.toLowerCase().endsWith(".csv") ? name : name + ".csv");
	}

	public File getPurgedClusterFile() {
		// Strips a .csv ending of any case before adding the suffix, so a.csv and a both give
		// a_purged.csv.
		String base = name.toLowerCase().endsWith(".csv") ? name.substring(0, name.length() - 4) : name;
		return new File(clusterFolderName, base + "_purged.csv");
	}

	/**
	 * Adds a data row to the cluster file, which starts with the header.
	 */
	public void appendToClusterFile(String header, String csvLine, boolean flush) throws IOException {
		if (writer == null) {
			// FileWriter without append truncates the file, so the first row after creation or
			// after closeWriter restarts both the file and its count. The header argument is
			// written only at that point.
			writer = new BufferedWriter(new FileWriter(getClusterFile()));
			writer.write(header);
			writer.newLine();
			numPatterns = 0;
		}
		writer.write(csvLine);
		writer.newLine();
		numPatterns++;
		if (flush)
			writer.flush();
	}

	public void closeWriter() throws Exception {
		if (writer != null) {
			writer.close();
			// Clearing the writer makes the next append reopen and truncate the file.
			writer = null;
		}
	}

	public int getNumPatternsInCluster() {
		return numPatterns;
	}

	public int getNumPurgedPatternsInCluster() {
		return numPurgedPatterns;
	}

	/**
	 * Rewrites the purged file (from itself, or first from the cluster file): with inputNames, drops
	 * the rows where an input found in the file lies further than percentDiffThreshold percent of
	 * its range from the cluster's mean of it; then keeps the newest (last) maxPatterns rows.
	 */
	public void purgeCluster(String[] inputNames, double[] inputMins, double[] inputMaxs, int percentDiffThreshold,
			int maxPatterns) throws Exception {
		File purged = getPurgedClusterFile();
		// Reading the purged file when it exists makes repeated purges build on the last result
		// instead of the full cluster file.
		File source = purged.exists() ? purged : getClusterFile();
		String header;
		List<String> rows = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
			header = reader.readLine();
			String line;
			while ((line = reader.readLine()) != null)
				if (!line.trim().isEmpty())
					rows.add(line);
		}
		if (inputNames != null && header != null && !rows.isEmpty())
			rows = dropOutliers(header, rows, inputNames, inputMins, inputMaxs, percentDiffThreshold);
		// Keeps the newest rows at the tail: with maxPatterns 3 and 5 rows, rows 3 to 5 remain. A
		// value of 0 or less keeps all rows.
		if (maxPatterns > 0 && rows.size() > maxPatterns)
			rows = rows.subList(rows.size() - maxPatterns, rows.size());
		try (BufferedWriter out = new BufferedWriter(new FileWriter(purged))) {
			// Each row is preceded by a line break, so the file has no trailing newline, and an
			// empty source gives a file holding only the header (or nothing).
			out.write(header == null ? "" : header);
			for (String row : rows) {
				out.newLine();
				out.write(row);
			}
		}
		numPurgedPatterns = rows.size();
	}

	private static List<String> dropOutliers(String header, List<String> rows, String[] inputNames,
			double[] inputMins, double[] inputMaxs, int percentDiffThreshold) {
		String[] columns = TextUtils.tokenize(header, ',', true);
		int[] index = new int[inputNames.length];
		for (int i = 0; i < inputNames.length; i++) {
			index[i] = -1;
			// The loop doesn't stop at a match, so when the header names an input twice the last
			// column is used. An input not in the header keeps -1 and never makes a row an
			// outlier.
			for (int c = 0; c < columns.length; c++)
				if (TextUtils.StripDoubleQuotes(columns[c]).equalsIgnoreCase(inputNames[i]))
					index[i] = c;
		}
		double[][] values = new double[rows.size()][inputNames.length];
		double[] sums = new double[inputNames.length];
		int[] counts = new int[inputNames.length];
		for (int r = 0; r < rows.size(); r++) {
			String[] cells = TextUtils.tokenize(rows.get(r), ',', true);
			for (int i = 0; i < inputNames.length; i++) {
				// A cell that is missing or doesn't parse keeps BAD_VALUE. Only values that IsBad
				// doesn't flag enter the sums and counts.
				values[r][i] = DoubleMath.BAD_VALUE;
				try {
					if (index[i] >= 0 && index[i] < cells.length)
						values[r][i] = Double.parseDouble(TextUtils.StripDoubleQuotes(cells[index[i]]));
				} catch (NumberFormatException ex) {
				}
				if (!DoubleMath.IsBad(values[r][i])) {
					sums[i] += values[r][i];
					counts[i]++;
				}
			}
		}
		List<String> kept = new ArrayList<>();
		for (int r = 0; r < rows.size(); r++) {
			boolean outlier = false;
			for (int i = 0; i < inputNames.length && !outlier; i++) {
				// The mean includes every row, outliers too. Example: threshold 20 and range 0 to
				// 50 give a limit of 10; with a mean of 30, a value of 41 drops the row and 40
				// keeps it.
				double limit = percentDiffThreshold / 100.0 * (inputMaxs[i] - inputMins[i]);
				outlier = counts[i] > 0 && !DoubleMath.IsBad(values[r][i])
						&& Math.abs(values[r][i] - sums[i] / counts[i]) > limit;
			}
			if (!outlier)
				kept.add(rows.get(r));
		}
		return kept;
	}

	/**
	 * The ranges of the cluster variables, e.g. "a 0 to 10, b above 5".
	 */
	public String getClusterInfo(boolean rangesOnly) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < variableNames.length; i++) {
			if (i > 0)
				sb.append(", ");
			// Bounds at plus or minus Double.MAX_VALUE, the open ends of
			// VariableBreakpoints.getMinMax, print as unbounded, giving output such as "a 0 to 10,
			// b from 5, c any".
			boolean lo = useMin[i] && mins[i] > -Double.MAX_VALUE;
			boolean hi = useMax[i] && maxs[i] < Double.MAX_VALUE;
			sb.append(variableNames[i]).append(lo && hi ? " " + TextUtils.FormatDouble(mins[i]) + " to " + TextUtils.FormatDouble(maxs[i])
					: lo ? " from " + TextUtils.FormatDouble(mins[i]) : hi ? " up to " + TextUtils.FormatDouble(maxs[i]) : " any");
		}
		if (!rangesOnly)
			sb.append("; ").append(numPatterns).append(" patterns, ").append(numPurgedPatterns).append(" after purging")
					.append(significant ? ", significant" : "");
		return sb.toString();
	}

	/**
	 * The ranges with the pattern counts.
	 */
	public String getClusterInfo() {
		return getClusterInfo(false);
	}

	@Override
	public String toString() {
		return "Cluster " + name + ": " + getClusterInfo();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClusterInfo))
			return false;
		ClusterInfo o = (ClusterInfo) obj;
		// Compares only the name and the ranges; folder, counts and significance don't matter.
		// hashCode uses a subset of these fields, so equal clusters hash alike.
		return Objects.equals(name, o.name) && Arrays.equals(variableNames, o.variableNames)
				&& Arrays.equals(mins, o.mins) && Arrays.equals(useMin, o.useMin) && Arrays.equals(maxs, o.maxs)
				&& Arrays.equals(useMax, o.useMax);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, Arrays.hashCode(variableNames));
	}
}
