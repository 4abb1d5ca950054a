package com.norsavia.models.cluster;

import com.norsavia.models.IModel;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.file.CsvFileReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.Logger;

/**
 * This class will read an input data file, and pre-process it followed by
 * creating a set of files where each file represents a cluster and contains
 * patterns that best describe the clusters which are being modeled
 */
public class ClusterGenerator {
	// The name of the cleaned input file which is produced by the cleaner
	private static final String CLEANED_INPUT_FILENAME = "CleanedSourceData.csv";
	
	/**
	 * This is how you generate the cluster files
	 * @param inputFileName The name of the file which contains the source data in .csv format
	 * @param clusterFolderName The path to the folder in which the resulting cluster files will be saved
	 * @param outputFileName The name of the merged output file that contains the purged clusters and gets forwarded to the modeler
	 * @param validateColumnNames The set of column names that have data validation to be enforced by the cleaner
	 * @param validateColumnMins A set of minimum values corresponding to the columns found in the validateColumnNames
	 * @param validateColumnMaxs A set of maximum values corresponding to the columns found in the validateColumnNames
	 * @param breakpoints The set of breakpoints that are used to generate the cluster file names for all the relevant clusters
	 * @param enableDataPurging Set to true if you want to remove outliers that exceed some maximum percentage variation from the norm
	 * @param maxAgeOfDataInDays Max allowable age (days) of pattern in cluster before being discarded. 
	 * @param percentDiffThreshold The max allowable P/U value above which if a pattern exceeds then the pattern would be removed
	 * @param maxNumberOfPatternsPerCluster Maximum number of patterns a cluster would be limited to 
	 * @param minNumberOfPatternsPerClusterToBeSignificant Minimum number of patterns a cluster would have to have to be deemed significant
	 * @param contextModel Context model that breakpoints (all relevant variables. 
	 * Hint: Look at what you pass as the breakpoints)
	 * @param logger The log4j2 object that can be used to log status messages
	 * @return An object that will contain a summary of the clustering process
	 * @throws Exception If anything goes wrong
	 */
	public static ClusteringResult CreateClusterFiles(String inputFileName, String clusterFolderName, 
			String outputFileName, String[] validateColumnNames, double []validateColumnMins, 
			double []validateColumnMaxs, VariableBreakpoints[] breakpoints,
			boolean enableDataPurging, int maxAgeOfDataInDays, int percentDiffThreshold, int maxNumberOfPatternsPerCluster, 
				int minNumberOfPatternsPerClusterToBeSignificant, IModel contextModel, Logger logger) throws Exception {
		// One cluster is built for every combination of breakpoint states, so the count is the
		// product of the state counts. For example, 2 and 3 states give 6 clusters.
		ClusterInfo[] clusters = generateClusterInfos(clusterFolderName, breakpoints);
		return(CreateClusterFiles(inputFileName, clusterFolderName, outputFileName, validateColumnNames, 
				validateColumnMins, validateColumnMaxs, clusters, enableDataPurging, maxAgeOfDataInDays, percentDiffThreshold, 
				maxNumberOfPatternsPerCluster, minNumberOfPatternsPerClusterToBeSignificant, contextModel, logger));
	}
	
	// Generates the list of clusters
	private static ClusterInfo[] generateClusterInfos(String clusterFolderName, VariableBreakpoints[] breakpoints) {
		ArrayList<ClusterInfo> clusters = new ArrayList<ClusterInfo>();
		int[] stateIndices = new int[breakpoints.length];
		for(int i=0; i<stateIndices.length; i++) {
			stateIndices[i] = 0;
		}
		// A do-while, so at least one cluster is always created, even when breakpoints is empty.
		do{
			double[] mins = new double[breakpoints.length];
			double[] maxs = new double[breakpoints.length];
			boolean[] useMin = new boolean[breakpoints.length];
			boolean[] useMax = new boolean[breakpoints.length];
			String[] variableNames = new String[breakpoints.length];
			for(int i=0; i<breakpoints.length; i++) {
				double[] minMax = breakpoints[i].getMinMax(stateIndices[i]);
				mins[i] = minMax[0];
				useMin[i] = true;
				useMax[i] = true;
				maxs[i] = minMax[1];
				variableNames[i] = breakpoints[i].getVariableName();
			}
			ClusterInfo info = new ClusterInfo(clusterFolderName, ClusterGenerator.getClusterName(stateIndices), variableNames, mins, useMin, maxs, useMax);
			clusters.add(info);
			stateIndices = ClusterGenerator.incrementStateIndices(breakpoints, stateIndices);
		} while(stateIndices != null);
		return(clusters.toArray(new ClusterInfo[clusters.size()]));
	}
	
	// This helper method is used to increment the indices that define the cluster
	private static int[] incrementStateIndices(VariableBreakpoints[] breakpoints, int[] currentStateIndex) {
		// Works on a copy and returns a new array, leaving the caller's array unchanged.
		int[] retval = new int[breakpoints.length];
		for(int i=0; i<breakpoints.length; i++) {
			retval[i] = currentStateIndex[i];
		}
		int varIndex = 0;
		boolean overFlow = false;
		// Counts like an odometer with index 0 changing fastest. For example, with 2 and 3 states:
		// [0,0],[1,0],[0,1],[1,1],[0,2],[1,2], then null.
		do{
			overFlow = false;
			// Every digit has wrapped, so all combinations have been produced.
			if(varIndex >= breakpoints.length) {
				return(null);
			}
			retval[varIndex]++;
			if(retval[varIndex] >= breakpoints[varIndex].getNumStates()) {
				retval[varIndex] = 0;
				overFlow = true;
				varIndex++;
			}
		} while(overFlow);
		return(retval);
	}
	
	// This helper method is used to compute the cluster name given the indexes
	private static String getClusterName(int[] stateIndices) {
		// Indices are joined with no separator, so [1,0,2] gives "102.csv".
		StringBuilder buffer = new StringBuilder();
		for(int i=0; i<stateIndices.length; i++) {
			buffer.append(""+stateIndices[i]);
		}
		buffer.append(".csv");
		return(buffer.toString());
	}
	
	/**
	 * This is how you generate the cluster file given predefined clusters
	 * @param inputFileName The source file to be read in
	 * @param clusterFolderName The path to the folder in which the cluster files will be saved (required)
	 * @param outputFileName The name of the merged output file
	 * @param validateColumnNames The set of column names for data validation, or null to skip cleaning the source file
	 * @param validateColumnMins The set of minimums associated with columns, used only when validateColumnNames is given
	 * @param validateColumnMaxs The set of maximums associated with columns, used only when validateColumnNames is given
	 * @param clusters clusters (required)
	 * @param enableDataPurging Set to true if you want to remove outliers
	 * @param maxAgeOfDataInDays Max allowable age (days) of pattern in cluster before being discarded. 
	 * @param percentDiffThreshold The max allowable P/U value above which if a pattern exceeds then the pattern would be removed
	 * @param maxNumberOfPatternsPerCluster Maximum number of patterns a cluster would be limited to 
	 * @param minNumberOfPatternsPerClusterToBeSignificant Minimum number of patterns a cluster would have to have to be deemed significant
	 * @param contextModel Context that model that clusters belong to.
	 * @param logger The log4j2 logger that the users of this object would like to be passed to them
	 * @return An object that will contain a summary of the clustering process
	 * @throws Exception If anything goes wrong
	 */
	public static ClusteringResult CreateClusterFiles(String inputFileName, String clusterFolderName, 
			String outputFileName, String[] validateColumnNames, double[] validateColumnMins, double[] validateColumnMaxs,
			ClusterInfo[] clusters,	boolean enableDataPurging, int maxAgeOfDataInDays, int percentDiffThreshold, int maxNumberOfPatternsPerCluster, 
			int minNumberOfPatternsPerClusterToBeSignificant, IModel contextModel, Logger logger) throws Exception {
		// Elapsed time covers folder preparation, cleaning, clustering, purging and writing the
		// summary files.
		long startTime = System.currentTimeMillis();
		ReasonsCounter reasonsCounter = new ReasonsCounter();
		
		// Must run before the cleaner writes into this folder, because it deletes every file
		// already in it.
		prepareClusterFolder(clusterFolderName);
		File cleanedFile = new File(clusterFolderName, CLEANED_INPUT_FILENAME);
		
		boolean haveReasons = false;
		if(validateColumnNames != null) {
			reasonsCounter = CsvFileReader.CleanFile(inputFileName, cleanedFile.getAbsolutePath(), 
					validateColumnNames, validateColumnMins, validateColumnMaxs, logger);
			haveReasons = true;
		}
		
		// Names are trimmed and lowercased and keep their first-seen order. The reader returns
		// values in this column order.
		ArrayList<String> varList = new ArrayList<String>();
		for(ClusterInfo cluster : clusters) {
			MergeStringList(varList, cluster.getVariableNames());
		}
		String[] mergedNameList = varList.toArray(new String[varList.size()]);
		ArrayList<int[]> clusterVarIndices = new ArrayList<int[]>();
		for(ClusterInfo cluster : clusters) {
			// Each array maps a cluster's own variable order onto positions in mergedNameList.
			clusterVarIndices.add(GetStringIndices(varList, cluster.getVariableNames()));
		}
		String header = "";
		int numPatternsProcessed = 0;
		for(ClusterInfo cluster : clusters) {
			cluster.setClusterFolderName(clusterFolderName);
			cluster.setReasonsCounter(new ReasonsCounter());
		}
		// Reads the cleaned copy only when cleaning was requested. Otherwise it reads the raw
		// input.
		try(CsvFileReader reader = new CsvFileReader(validateColumnNames == null?inputFileName:
			cleanedFile.getAbsolutePath(), mergedNameList)) {
			Date rowDate = new Date();
			Date oldestPossibleDate = null;
			// A value of zero or less turns off the age filter.
			if(maxAgeOfDataInDays > 0) {
				GregorianCalendar today = new GregorianCalendar();
				today.add(Calendar.DAY_OF_YEAR, -maxAgeOfDataInDays);
				oldestPossibleDate = today.getTime();
			}
			String maxAgeReason = "";
			if(oldestPossibleDate != null) {
				maxAgeReason = "AGE > " + maxAgeOfDataInDays + " DAYS";
			}
			RejectedDataFile rejectFileWriter = new RejectedDataFile(new File(clusterFolderName, "RejectedData.csv"), 
					clusters, reader.getHeaderLine());
			String []clusterRejectReasons = new String[clusters.length];
			try {
				double[] values = null;
				// Each row is handled in file order. A row goes to at most one cluster or to the
				// rejects file.
				while((values = reader.readData(rowDate)) != null) {
					// If there were no rejection reasons then all patterns will be successful unless they are rejected by the cluster
					if(!haveReasons) {
						reasonsCounter.addProcessed();
					}
					// Stop if the thread is interrupted
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					numPatternsProcessed++;
					boolean rejected = true;
					// Check if pattern is older than the specified age (a row without a date is left at 0 by the reader and not aged)
					if(oldestPossibleDate != null && rowDate != null && rowDate.getTime() != 0 && oldestPossibleDate.getTime() > rowDate.getTime()) {
						rejectFileWriter.addRow(maxAgeReason, reader.getLastReadLine());
						reasonsCounter.addRejected(maxAgeReason);
						if(haveReasons) {
							reasonsCounter.removeSuccessful();
						}
					// Check its suitability for each cluster. The pattern goes to the first cluster that accepts it
					} else {
						for(int i=0; i<clusters.length; i++) {
							// After a successful write to a cluster no need to check the remaining clusters
							if((clusterRejectReasons[i] = clusters[i].getRejectReason(
									ClusterGenerator.getSubSet(values, clusterVarIndices.get(i)))) == null) {
								clusters[i].appendToClusterFile(reader.getHeaderLine(), reader.getLastReadLine(), false);
								rejected = false;
								clusters[i].getReasonsCounter().addSuccessful();
								break;
							}
						}
						// If the pattern was rejected by all clusters record it in the rejects file and update counters
						if(rejected) {
							rejectFileWriter.addRow(clusterRejectReasons, reader.getLastReadLine());
							// Here every cluster has rejected the row, so every entry holds a
							// reason.
							for(int i=0; i<clusters.length; i++) {
								clusters[i].getReasonsCounter().addRejected(clusterRejectReasons[i]);
							}
							// The row counts once in the totals, under the first cluster's reason
							reasonsCounter.addRejected(clusters.length > 0 ? clusterRejectReasons[0] : "no cluster");
							if(haveReasons) {
								reasonsCounter.removeSuccessful();
							}
						// If the rejects were not yet known then update successful counts here
						} else {
							if(!haveReasons) {
								reasonsCounter.addSuccessful();
							}
						}
					}
				}
				// Stays empty when the reader yields no header. An empty header is then written as
				// the first line of the output.
				if(reader.getHeaderLine() != null) {
					header = reader.getHeaderLine();
				}
			} finally {
				// Even on error the file handles will be closed
				rejectFileWriter.close();
				for(ClusterInfo cluster : clusters) {
					// Errors are swallowed so one failing cluster cannot stop the rest from
					// closing.
					try {
						cluster.closeWriter();
					} catch (Exception e) {
						// No big deal
					}
				}
			}
		}
		
		int numSignificantClusters = 0;
		int numPatternsOutput = 0;
		ArrayList<ClusterSummary> clusterSummaries = new ArrayList<ClusterSummary>();
		try(BufferedWriter outFile = new BufferedWriter(new FileWriter(new File(outputFileName)));){
			// Writing the header line
			outFile.write(header);
			for(ClusterInfo cluster : clusters) {
				// Clusters with no patterns are skipped completely. They add nothing to the output
				// and get no summary.
				if(cluster.getNumPatternsInCluster() >= 1) {
					try{
						// The first pass only caps the count at maxNumberOfPatternsPerCluster. The
						// outlier pass runs only when purging is enabled and a context model
						// exists.
						cluster.purgeCluster(null, null, null, 0, maxNumberOfPatternsPerCluster);
						if(enableDataPurging && contextModel != null) {
							cluster.purgeCluster(contextModel.getInputNames(), contextModel.getInputMins(), contextModel.getInputMaxs(), percentDiffThreshold, maxNumberOfPatternsPerCluster);
						}
					} catch(Exception ex) {
						// A cluster that fails purging is logged and skipped. It gets no output
						// rows, no summary and no significance flag.
						if(logger != null) {
							logger.error("Error purging cluster {}", cluster.getName(), ex);
						}
						continue;
					}
					try(BufferedReader clusterFile = new BufferedReader(new FileReader(cluster.getPurgedClusterFile()))){
						// The header is always the same as master file
						clusterFile.readLine();
						String line;
						while((line = clusterFile.readLine()) != null) {
							// The newline is written before each row, so the file does not end
							// with a line break.
							outFile.newLine();
							outFile.write(line);
							outFile.flush();
							numPatternsOutput++;
						}
					}
					// Now test the significance of the cluster
					if(cluster.getNumPurgedPatternsInCluster() >= minNumberOfPatternsPerClusterToBeSignificant) {
						numSignificantClusters++;
						cluster.setSignificant(true);
					} else {
						cluster.setSignificant(false);
					}
					clusterSummaries.add(new ClusterSummary(cluster.getName(), cluster.getClusterInfo()));
					if(logger != null) {
						logger.info(cluster.toString());
					}
				}
			}
		}
		// Summaries are written in ClusterSummary's natural order, not in cluster order.
		Collections.sort(clusterSummaries);
		try(BufferedWriter clusterInfoFile = new BufferedWriter(new FileWriter(new File(clusterFolderName, "ClusterInfo.txt")));){
			for(ClusterSummary summary : clusterSummaries) {
				clusterInfoFile.write(summary.summary);
				clusterInfoFile.newLine();
			}
		}
		// Seconds rounded to three decimals. For example, 1234 ms gives 1.234.
		double clusterTime = DoubleMath.Round((System.currentTimeMillis() - startTime)/1000.0, 3);
		if(logger != null) {
			logger.info("clustered {} patterns info {} clusters in {} seconds", numPatternsProcessed, 
					clusters.length, clusterTime);
		}
		return(new ClusteringResult(numPatternsProcessed, numPatternsOutput, numSignificantClusters,
				clusters, reasonsCounter));
	}
	
	// A simple method to merge string lists while retaining uniqueness
	private static void MergeStringList(ArrayList<String> nameList, String[] newNames) {
		for(int i=0; i<newNames.length; i++) {
			// Uses the same trim and lowercase as GetStringIndices. Keeping them matched stops
			// lookups from returning -1.
			if(!nameList.contains(newNames[i].trim().toLowerCase())) {
				nameList.add(newNames[i].trim().toLowerCase());
			}
		}
	}

	// For each of the variables names the index to use to pull out its values is returned
	private static int[] GetStringIndices(ArrayList<String> nameList, String[] names) {
		int[] indices = new int[names.length];
		for(int i=0; i<names.length; i++) {
			// Returns -1 for a name not in nameList. getSubSet would then throw on that index.
			indices[i] = nameList.indexOf(names[i].trim().toLowerCase());
		}
		return(indices);
	}

	/**
	 * Returns the names of the variables being used to store data for these breakpoints
	 * @param breakpoints The set of breakpoints (Required)
	 * @return A list of the variable names
	 */
	public static String[] getVariableNames(VariableBreakpoints[] breakpoints) {
		String[] retval = new String[breakpoints.length];
		for(int i=0; i<retval.length; i++) {
			retval[i] = breakpoints[i].getVariableName();
		}
		return(retval);
	}
	
	/**
	 * Returns a subset of the main array given the subset indices.
	 * @param fullList The full list of elements (Required)
	 * @param indices The indices of the elements in the full list that 
	 * need to be inserted into the sub-list returned (Required)
	 * @return The new sub-list
	 */
	public static double[] getSubSet(double[] fullList, int[] indices) {
		double[] retval = new double[indices.length];
		for(int i=0; i<indices.length; i++) {
			// Every index must be within fullList, or this throws ArrayIndexOutOfBoundsException.
			retval[i] = fullList[indices[i]];
		}
		return(retval);
	}
	
	// Removes all files in the folder if it already exists or creates it instead
	private static void prepareClusterFolder(String folderPath) throws Exception {
		File folder = new File(folderPath);
		// A plain file at this path is removed so that a folder can be created there.
		if(folder.exists() && !folder.isDirectory()) {
			folder.delete();
		}
		if(folder.exists() && folder.isDirectory()) {
			// Only top-level entries are deleted and their results are ignored. A subfolder that
			// still has contents stays in place.
			for(File file : folder.listFiles()) {
				file.delete();
			}
		} else if(!folder.mkdirs()) {
			throw new Exception("Unable to create cluster folder " + folder.getAbsolutePath());
		}
	}
}
