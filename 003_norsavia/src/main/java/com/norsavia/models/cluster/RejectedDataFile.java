package com.norsavia.models.cluster;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Buffered writer for writing patterns to a rejected pattern file
 *
 */
public class RejectedDataFile extends BufferedWriter {

    int numClusters = 0;

    /**
     * Create a new output file with a heading row naming the clusters
     *
     * @param outFile The output file
     * @param clusters The cluster definitions
     * @param dataHeader The input file's header
     * @throws IOException if the new file can't be created
     */
    public RejectedDataFile(File outFile, ClusterInfo[] clusters, String dataHeader) throws IOException {
        // FileWriter replaces any existing file and uses the platform default charset; the caller
        // must close this writer.
        super(new FileWriter(outFile));
        numClusters = clusters.length;
        // One leading column per cluster, each followed by a comma, so the data header columns
        // start after the cluster names.
        for (int i = 0; i < clusters.length; i++) {
            write(clusters[i].getName());
            write(",");
        }
        write(dataHeader);
        newLine();
    }

    /**
     * Add a pattern and the reasons it failed to meet the requirements for
     * each cluster as given in the clusterRejectReasons parameter.
     *
     * @param clusterRejectReasons Array of reasons for rejection from each
     * cluster
     * @param rowData The data row of the rejected pattern
     * @throws IOException if the row data cannot be written to the rejected
     * pattern file
     */
    public void addRow(String[] clusterRejectReasons, String rowData) throws IOException {
        // Pass one reason per cluster so the row lines up with the cluster columns of the heading.
        for (int i = 0; i < clusterRejectReasons.length; i++) {
            write(clusterRejectReasons[i] + ", ");
        }
        write(rowData);
        newLine();
    }

    /**
     * Add a rejected pattern and a single generic reason for rejection
     *
     * @param commonReason a generic reason for the rejected pattern
     * @param rowData The data row of the rejected pattern
     * @throws IOException if the row data cannot be written to the rejected
     * pattern file
     */
    public void addRow(String commonReason, String rowData) throws IOException {
        write(commonReason + ", ");
        // One reason column plus numClusters - 1 empty ones keeps rowData under the data header:
        // with 3 clusters the row starts "reason, , , ".
        for (int i = 0; i < numClusters - 1; i++) {
            write(", ");
        }
        write(rowData);
        newLine();
    }
}
