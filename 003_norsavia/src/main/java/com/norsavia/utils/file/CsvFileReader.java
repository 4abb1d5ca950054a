/*
 * Reads comma-separated files whose first line names the columns, and returns each later line as
 * doubles or strings arranged in a chosen column order. readHeader opens the file, maps requested
 * names to file positions and finds a date column, and every row read depends on that mapping. The
 * first read opens the file by itself, and close drops the reader so the next read starts again
 * from the header. The static helpers each open a short-lived reader to load datasets or patterns,
 * gather column ranges, count rows, find the last row's date or copy in-range rows to a new file.
 */
package com.norsavia.utils.file;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.InMemPattern;
import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.Pattern;
import com.norsavia.utils.DateTimeParser;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class CsvFileReader implements AutoCloseable {

    /**
     * Holds a comma and line-break characters, but the parsing below passes ',' to
     * TextUtils.tokenize directly.
     */
    private static String DELIMITERS = ",\n\r";
    protected String filePath;
    public String getFilePath() {
        return filePath;
    }

    /**
     * Requested column order for every row returned; null means all file columns, filled in by
     * readHeader.
     */
    protected String[] columnNames;

    public CsvFileReader(String fileName){
        this(fileName, null);
    }

    public CsvFileReader(String fileName, String[] columns){
        filePath = fileName;
        columnNames = columns;
    }

    public String[] getColumnNames() {
        // The header is read lazily only when nothing was requested and no file is open; a failure
        // is printed and swallowed, so the result can be null.
        if (columnNames == null && reader == null) {
            try {
                readHeader();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return columnNames;
    }

    public String getColumnNames(int index){
        // Same lazy header read as getColumnNames(); the index is into the requested order, not
        // the file's column order.
        if (columnNames == null && reader == null){
            try {
                readHeader();
            } catch (Exception ex){
                ex.printStackTrace(System.err);
            }
        }
        return columnNames[index];
    }

    /**
     * When true, running out of rows reopens the file and continues from the first data row
     * instead of returning null.
     */
    protected boolean rewindOnEOF = false;

    public boolean isRewindOnEOF() {
        return rewindOnEOF;
    }

    public void setRewindOnEOF(boolean rewindOnEOF) {
        this.rewindOnEOF = rewindOnEOF;
    }

    /**
     * Null until the header is read and again after close; readData and readRowStrings test it to
     * decide whether to open the file.
     */
    BufferedReader reader;
    /**
     * For each entry of columnNames, the position of that column in a data line's tokens, or -1
     * when the file lacks it.
     */
    int[] columnIndices;
    /**
     * Position in the file's own columns of the first header name containing "date", "time" or
     * "label"; -1 when none matches.
     */
    int dateTimeColumnIndex = -1;
    /**
     * Header text with surrounding whitespace trimmed; CleanFile copies it unchanged as the first
     * line of its output.
     */
    private String headerLine;

    public String getHeaderLine() throws FileNotFoundException, IOException {
        // Calling this opens the reader past the header, so later readData calls continue with the
        // first data row rather than reading the header again.
        if (headerLine == null)
            readHeader();
        return headerLine;
    }

    /**
     * Set false by readHeader when a requested name is absent, just before that method throws.
     */
    private boolean hasAllRequiredColumns = true;

    public boolean isHasAllRequiredColumns() {
        return hasAllRequiredColumns;
    }

    /**
     * Reads the first line of the file to figure out column names and writes those to columnNames array and saves corr indices
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public CsvFileReader readHeader() throws FileNotFoundException, IOException {
        // Reset so a reopen during rewind finds the date column afresh.
        dateTimeColumnIndex = -1;
        // Each call opens a new reader from the start of the file and consumes the first line,
        // which is how rewind skips the header.
        reader = new BufferedReader(new FileReader(this.getFilePath()));
        String line = reader.readLine();
        if (line == null)
            throw new IOException("Invalid CSV File");
        headerLine = line.trim();
        if (headerLine.isEmpty())
            throw new IOException("Invalid CSV File");
        String[] tokens = TextUtils.tokenize(line, ',', true);
        ArrayList<String> columnNamesList = new ArrayList<String>();
        for (int i = 0; i < tokens.length; i++) {
            String token = TextUtils.StripDoubleQuotes(tokens[i]);
            // Only the first match counts; with header Id,StartTime,EndTime the index becomes 1.
            if (dateTimeColumnIndex < 0 && (token.toLowerCase().contains("date") || token.toLowerCase().contains("time") || token.toLowerCase().contains("label")))
                dateTimeColumnIndex = i;
            columnNamesList.add(token);
        }
        // Drops a trailing empty name, as produced by a header ending in a comma, so it is never
        // treated as a column.
        if (columnNamesList.get(columnNamesList.size() - 1).trim().equals("")) {
            columnNamesList.remove(columnNamesList.size() - 1);
        }

        // Without a request, every file column is returned in file order, so columnIndices is the
        // identity 0,1,2,...
        if (columnNames == null) {
            columnNames = columnNamesList.toArray(new String[columnNamesList.size()]);
            columnIndices = new int[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) columnIndices[i] = i;
        } else {
            columnIndices = new int[columnNames.length];
            hasAllRequiredColumns = true;
            // Names match case-insensitively after quotes are stripped; requesting "\"speed\""
            // finds a header column Speed.
            for (int i = 0; i < columnNames.length; i++) {
                columnIndices[i] = -1;
                for (int j = 0; j < columnNamesList.size(); j++) {
                    if (columnNamesList.get(j).equalsIgnoreCase(TextUtils.StripDoubleQuotes(columnNames[i]))) {
                        columnIndices[i] = j;
                        break;
                    }
                }
                if (columnIndices[i] < 0) {
                    hasAllRequiredColumns = false;
                }
            }
        }

        // do we have all columns in the file)
        StringBuilder buffer = new StringBuilder();
        // Collects every missing name so the exception reports them all at once, one per line.
        for (int i = 0; i < columnNames.length; i++)
            if (columnIndices[i] < 0) {
                buffer.append(columnNames[i]).append("\n");
            }
        if (buffer.length() > 0) {
            throw new IOException("File " + filePath + " doesn't have the following columns: \n" + buffer.toString());
        }

        return this;
    }

    boolean[] lastReadValid;
    String lastReadLine;

    /**
     * Fresh array for each row: true only where a number, a parsed date or (for strings) any token
     * was present.
     */
    public boolean[] getLastReadValidity() {
        return lastReadValid;
    }

    public String getLastReadLine() {
        return lastReadLine;
    }

    /**
     * Reads one row in data (without date) and returns double[] or null if there we run out of data
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public double[] readData() throws FileNotFoundException, IOException {
        return readData(null);
    }

    /**
     * When rowDate is given it is reset to 0 for each row and then set from the date column if
     * that token parses, so it stays at epoch 0 otherwise.
     */
    public double[] readData(java.util.Date rowDate) throws FileNotFoundException, IOException {
        if (this.reader == null)
            readHeader();
        // New arrays each call, so arrays returned earlier are not overwritten by later reads.
        double[] data = new double[columnNames.length];
        lastReadValid = new boolean[columnNames.length];
        lastReadLine = null;
        String line = reader.readLine();
        if (line == null) {
            // EOF
            if (!rewindOnEOF)
                return null;
            reader.close();
            readHeader();
            line = reader.readLine();
        }
        // Reached only after a rewind whose file holds a header but no data lines.
        if (line == null) {
            throw new IOException("No data");
        }
        lastReadLine = line;
        if (rowDate != null)
            rowDate.setTime(0);
        String[] tokens = TextUtils.tokenize(line, ',', true);
        int numTokens = tokens.length;
        for (int i = 0; i < numTokens; i++) {
            tokens[i] = TextUtils.StripDoubleQuotes(tokens[i]);
        }
        if (rowDate != null && dateTimeColumnIndex >= 0) {
            // The date token is looked up by file position, not through columnIndices, so it works
            // even if the date column was not requested.
            java.util.Date d = DateTimeParser.parseDateTime(tokens[dateTimeColumnIndex]);
            if (d != null)
                rowDate.setTime(d.getTime());
        }
        // Per column: absent from a short line gives 0 with invalid flag; empty gives -99999.0;
        // anything else is parsed.
        for (int i = 0; i < columnNames.length; i++) {
            data[i] = 0;
            lastReadValid[i] = false;
            if (columnIndices[i] >= 0 && columnIndices[i] < numTokens) {
                if (tokens[columnIndices[i]].length() == 0) {
                    data[i] = -99999.0;
                } else {
                    // fast check if it's numeric at all
                    char firstChar = tokens[columnIndices[i]].charAt(0);
                    // ASCII '+' to '9' covers '+', ',', '-', '.', '/' and the digits, so text such
                    // as "abc" skips the costly parse and becomes -99999.0.
                    if (firstChar >= '+' && firstChar <= '9') {
                        try {
                            data[i] = Double.parseDouble(tokens[columnIndices[i]]);
                            lastReadValid[i] = true;
                        } catch (Exception ex) {
                            // check if it's date
                            data[i] = -99999.0;
                            java.util.Date d = DateTimeParser.parseDateTime(tokens[columnIndices[i]]);
                            if (d != null)
                                data[i] = d.getTime();
                            lastReadValid[i] = d != null;
                        }
                    } else
                        data[i] = -99999.0;
                }
            }
        }
        return data;
    }

    public String[] readRowStrings() throws IOException {
        return readRowStrings(null);
    }

    /**
     * Mirrors readData, including EOF, rewind and rowDate handling, but keeps tokens as strings
     * with quotes stripped.
     */
    public String[] readRowStrings(Date rowDate) throws IOException {
        if (this.reader == null)
            readHeader();
        String[] data = new String[columnNames.length];
        lastReadValid = new boolean[columnNames.length];
        lastReadLine = null;
        String line = reader.readLine();
        if (line == null) {
            // EOF
            if (!rewindOnEOF)
                return null;
            reader.close();
            readHeader();
            line = reader.readLine();
        }
        if (line == null) {
            throw new IOException("No data");
        }
        lastReadLine = line;
        if (rowDate != null)
            rowDate.setTime(0);
        String[] tokens = TextUtils.tokenize(line, ',', true);
        int numTokens = tokens.length;
        for (int i = 0; i < numTokens; i++) {
            tokens[i] = TextUtils.StripDoubleQuotes(tokens[i]);
        }
        if (rowDate != null && dateTimeColumnIndex >= 0) {
            java.util.Date d = DateTimeParser.parseDateTime(tokens[dateTimeColumnIndex]);
            if (d != null)
                rowDate.setTime(d.getTime());
        }
        for (int i = 0; i < columnNames.length; i++) {
            data[i] = "";
            lastReadValid[i] = false;
            // Unlike readData, an empty token counts as valid; only a column beyond the line's end
            // gives "" and false.
            if (columnIndices[i] >= 0 && columnIndices[i] < numTokens) {
                data[i] = tokens[columnIndices[i]];
                lastReadValid[i] = true;
            }
        }
        return data;
    }

    @Override
    public void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        reader = null;
    }

    // Static API
    /**
     * Reads the file and returns the data as array of arr
     * @param file
     * @param columnNames
     * @return
     * @throws Exception
     */
    public static double[][] loadDataSet(File file, String[] columnNames, boolean includeBadRows) throws Exception {
        return loadDataSet(file, columnNames, null, null, null, null, includeBadRows);
    }

    /**
     * Rows follow columnNames order; normalisation happens only when mins and maxs are both given,
     * and then normMins and normMaxs are indexed too.
     */
    public static double[][] loadDataSet(File file, String[] columnNames, double[] mins, double[] maxs, double[] normMins, double[] normMaxs, boolean includeBadRows) throws Exception {
        if (!file.exists()) {
            throw new Exception("File " + file.toString() + " doesn't exist");
        }
        String[] ioNames = new String[columnNames.length];
        ArrayList<double[]> returnList = new ArrayList<>();
        // try-with-resources closes the reader even when a read throws.
        try (CsvFileReader reader = new CsvFileReader(file.getAbsolutePath(), columnNames)) {
            double[] row;
            int rowNumber = 0;
            while ((row = reader.readData()) != null) {
                rowNumber++;
                double[] returnRow = new double[columnNames.length];
                boolean badRow = false;
                boolean[] readValidity = reader.getLastReadValidity();
                for (int i = 0; i < columnNames.length; i++) {
                    // With includeBadRows false, one value flagged by DoubleMath.IsBad drops the
                    // whole row; with true, every row is kept.
                    if (!includeBadRows && DoubleMath.IsBad(row[i])) {
                        badRow = true;
                        break;
                    }
                }

                if (badRow) {
                    continue;
                }
                for (int i = 0; i < columnNames.length; i++) {
                    if (mins != null && maxs != null) {
                        returnRow[i] = DoubleMath.Normalize(row[i], mins[i], maxs[i], normMins[i], normMaxs[i]);
                    } else {
                        returnRow[i] = row[i];
                    }
                }
                returnList.add(returnRow);
            }
        }
        // Rows are built in the list and copied into a jagged array in file order.
        double[][] returnArray = new double[returnList.size()][];
        for (int i = 0; i < returnArray.length; i++)
            returnArray[i] = returnList.get(i);
        return returnArray;
    }

    /**
     * Opens the file and reads the first line to get names of columns.  Then calculates min/max of all columns in the file and returns them
     * @param file
     * @return
     * @throws Exception
     */
    public static ColumnInfo[] GetColumnInfos(java.io.File file) throws Exception {
        return GetColumnInfos(file, null);
    }

    /**
     * Opens the file and reads the first line to get names of columns.  Then calculates min/max of all columns in the file (from the list passed in) and returns them
     * @param file
     * @param columnsToRead
     * @return
     * @throws Exception
     */
    public static ColumnInfo[] GetColumnInfos(java.io.File file, String[] columnsToRead) throws Exception {
        if (!file.exists()) {
            throw new Exception("File " + file.toString() + " doesn't exists");
        }
        try (CsvFileReader reader = new CsvFileReader(file.getAbsolutePath(), columnsToRead)) {
            // With columnsToRead given, these are the requested names and no header has been read
            // yet; readData below opens the file.
            String[] columnNames = reader.getColumnNames();
            ColumnInfo[] retval = new ColumnInfo[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) {
                retval[i] = new ColumnInfo(columnNames[i]);
            }
            double[] row;
            while ((row = reader.readData()) != null) {
                for (int i = 0; i < columnNames.length; i++) {
                    if (!DoubleMath.IsBad(row[i])) {
                        if (retval[i].getMin() > row[i]) {
                            retval[i].setMin(row[i]);
                        }
                        if (retval[i].getMax() < row[i]) {
                            retval[i].setMax(row[i]);
                        }
                    }
                }
            }
            return retval;
        }
    }

    /**
     * Opens the file and reads the first line to get names of columns.
     * @param file
     * @return
     * @throws Exception
     */
    public static ColumnInfo[] GetColumnInfosNamesOnly(File file) throws Exception {
        if (!file.exists()) {
            throw new Exception("File " + file.toString() + " doesn't exists");
        }
        // Null request means every file column is listed, in header order.
        try (CsvFileReader reader = new CsvFileReader(file.getAbsolutePath(), null)) {
            String[] columnNames = reader.getColumnNames();
            ColumnInfo[] retval = new ColumnInfo[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) {
                retval[i] = new ColumnInfo(columnNames[i]);
            }
            return retval;
        }
    }

    /**
     * Checks if file exists and has all columns listed in the columnNames[]
     * @param filePath
     * @param columnNames
     * @return
     */
    public static boolean FileHasColumns(String filePath, String[] columnNames) {
        try (CsvFileReader reader = new CsvFileReader(filePath, null)) {
            String[] fileColumns = reader.getColumnNames();
            // check each name
            for (int i = 0; i < columnNames.length; i++) {
                boolean found = false;
                for (int j = 0; j < fileColumns.length; j++) {
                    if (TextUtils.StripDoubleQuotes(fileColumns[j]).toLowerCase().equals(TextUtils.StripDoubleQuotes(columnNames[i]).toLowerCase())) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns number of rows currently in the file
     * @param filePath
     * @return
     */
    public static int CountNumberOfPatterns(String filePath) {
        try (CsvFileReader reader = new CsvFileReader(filePath, null)) {
            int count = 0;
            while (reader.readData() != null) {
                count++;
            }
            return count;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Peeks into the data file and returns date and time when last pattern was written
     * @param filePath
     * @return
     */
    public static java.util.Date GetLastPatternDateTime(String filePath) {
        try (CsvFileReader reader = new CsvFileReader(filePath, null)) {
            java.util.Date retDate = new java.util.Date();
            while (reader.readData(retDate) != null) ;
            return retDate;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads file line by line and constructs a LoadedPatternSet
     * @param trainDataFile
     * @param inputNames
     * @param outputNames
     * @param inputMins
     * @param inputMaxs
     * @param outputMins
     * @param outputMaxs
     * @return
     * @throws Exception
     */
    public static LoadedPatternSet LoadPatterns(
            java.io.File trainDataFile,
            String[] inputNames,
            String[] outputNames,
            double[] inputMins,
            double[] inputMaxs,
            double[] outputMins,
            double[] outputMaxs) throws Exception {
        return LoadPatterns(
                trainDataFile,
                inputNames, outputNames, inputMins, inputMaxs, 0.0, 1.0,
                outputMins, outputMaxs, 0.0, 1.0, false);
    }

    /**
     * Reads file line by line and constructs a LoadedPatternSet
     * @param trainDataFile
     * @param inputNames
     * @param outputNames
     * @param inputMins
     * @param inputMaxs
     * @param inputNormMin
     * @param inputNormMax
     * @param outputMins
     * @param outputMaxs
     * @param outputNormMin
     * @param outputNormMax
     * @param normalize - whether the SourcePatterns should be normalized before added to PatternSet
     * @return
     */
    public static LoadedPatternSet LoadPatterns(
            java.io.File trainDataFile,
            String[] inputNames,
            String[] outputNames,
            double[] inputMins,
            double[] inputMaxs,
            double inputNormMin,
            double inputNormMax,
            double[] outputMins,
            double[] outputMaxs,
            double outputNormMin,
            double outputNormMax,
            boolean normalize) throws Exception {
        if (!trainDataFile.exists()) {
            throw new Exception("File " + trainDataFile.toString() + " doesn't exists");
        }
        String[] ioNames = new String[inputNames.length + outputNames.length];
        System.arraycopy(inputNames, 0, ioNames, 0, inputNames.length);
        System.arraycopy(outputNames, 0, ioNames, inputNames.length, outputNames.length);
        ArrayList<Pattern> returnData = new ArrayList<>();
        ReasonsCounter reasonsCounter = new ReasonsCounter();

        try (CsvFileReader reader = new CsvFileReader(trainDataFile.getAbsolutePath(), ioNames)) {
            double[] row;
            int rowNumber = 0;
            // Every data line is counted as processed and numbered, so rowNumber is the 1-based
            // position among data rows, rejected ones included.
            while ((row = reader.readData()) != null) {
                reasonsCounter.addProcessed();
                rowNumber++;

                double[] inputPattern = new double[inputNames.length];
                double[] outputPattern = new double[outputNames.length];
                boolean badRow = false;
                // Checks stop at the first failure and record one reason per rejected row; bounds
                // are inclusive, so a value equal to its min or max passes.
                for (int i = 0; i < inputNames.length; i++) {
                    if (DoubleMath.IsBad(row[i])) {
                        reasonsCounter.addRejected("bad value for " + inputNames[i]);
                        badRow = true;
                        break;
                    }
                    if (row[i] < inputMins[i] || row[i] > inputMaxs[i]) {
                        reasonsCounter.addRejected(inputNames[i] + " out of range");
                        badRow = true;
                        break;
                    }
                }
                if (badRow) {
                    continue;
                }

                for (int i = 0; i < outputNames.length; i++) {
                    if (DoubleMath.IsBad(row[i + inputNames.length])) {
                        reasonsCounter.addRejected("bad value for " + outputNames[i]);
                        badRow = true;
                        break;
                    }
                    if (row[i + inputNames.length] < outputMins[i] || row[i + inputNames.length] > outputMaxs[i]) {
                        reasonsCounter.addRejected(outputNames[i] + " out of range");
                        badRow = true;
                        break;
                    }
                }
                if (badRow) {
                    continue;
                }

                // Normalised values go through DoubleMath.Normalize with the column's min/max and
                // the shared target range; otherwise raw values are copied.
                if (normalize) {
                    for (int i = 0; i < inputNames.length; i++) {
                        inputPattern[i] = DoubleMath.Normalize(row[i], inputMins[i], inputMaxs[i], inputNormMin, inputNormMax);
                    }
                    for (int i = 0; i < outputNames.length; i++) {
                        outputPattern[i] = DoubleMath.Normalize(row[inputNames.length + i], outputMins[i], outputMaxs[i], outputNormMin, outputNormMax);
                    }
                } else {
                    System.arraycopy(row, 0, inputPattern, 0, inputNames.length);
                    for (int i = 0; i < outputNames.length; i++) {
                        outputPattern[i] = row[inputNames.length + i];
                    }
                }

                reasonsCounter.addSuccessful();
                // The pattern keeps rowNumber, so gaps in these numbers show which rows were
                // rejected.
                returnData.add(new InMemPattern(rowNumber, inputPattern, outputPattern));
            }
        }

        Pattern[] patterns = returnData.toArray(new Pattern[0]);
        return new LoadedPatternSet(new InMemPatternSet(patterns), reasonsCounter);
    }

    public static LoadedPatternSet LoadPatterns(
            java.io.File trainDataFile,
            String[] inputNames,
            String[] outputNames,
            double[] inputMins,
            double[] inputMaxs,
            double inputNormMin,
            double inputNormMax,
            double[] outputMins,
            double[] outputMaxs,
            double outputNormMin,
            double outputNormMax) throws Exception {
        // Normalisation is always on here, unlike the seven-argument overload.
        return LoadPatterns(trainDataFile, inputNames, outputNames, inputMins, inputMaxs, inputNormMin, inputNormMax,
                outputMins, outputMaxs, outputNormMin, outputNormMax, true);
    }

    /**
     * Read CSV File checking each value for being in expected range.
     * Out of range values are flagged as bad.
     * Each bad value results in row skipped
     * We also counting why we skipped each row
     * @param inputFileName
     * @param outputFileName
     * @param columnNames
     * @param columnMins
     * @param columnMaxs
     * @return
     * @throws Exception
     */
    public static ReasonsCounter CleanFile(String inputFileName,
                                           String outputFileName,
                                           String[] columnNames,
                                           double[] columnMins,
                                           double[] columnMaxs,
                                           Logger logger
    ) throws Exception {

        java.io.File inputFile = new File(inputFileName);
        if (!inputFile.exists()) {
            throw new Exception("File " + inputFile.toString() + " doesn't exists");
        }

        ReasonsCounter reasonsCounter = new ReasonsCounter();
        // The output file is created or replaced before the input header is read, and both streams
        // are closed by the nested try blocks.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outputFileName)))) {
            try (CsvFileReader reader = new CsvFileReader(inputFileName, columnNames)) {
                // Reading the header here opens the reader, so the loop below starts at the first
                // data row.
                writer.write(reader.getHeaderLine());
                double[] row;
                int rowNumber = 0;
                while ((row = reader.readData()) != null) {
                    reasonsCounter.addProcessed();
                    rowNumber++;
                    boolean badRow = false;
                    for (int i = 0; i < columnNames.length; i++) {
                        if (DoubleMath.IsBad(row[i])) {
                            // Unlike out-of-range rejections, this reason does not name the
                            // column, so all such rows share one reason.
                            reasonsCounter.addRejected("bad value in row");
                            badRow = true;
                            break;
                        }
                        if (row[i] < columnMins[i] || row[i] > columnMaxs[i]) {
                            reasonsCounter.addRejected(columnNames[i] + " out of range");
                            badRow = true;
                            break;
                        }
                    }
                    if (badRow) {
                        continue;
                    }
                    // A line break is written before each row, so the file has no trailing newline
                    // after its last row.
                    writer.newLine();
                    writer.write(reader.getLastReadLine());
                    reasonsCounter.addSuccessful();
                }
            }
        }

        // The logger argument only switches messages on; they are written through GriffinLogger,
        // not this logger.
        if (logger != null) {
            GriffinLogger.info(inputFileName + " cleaned: " + reasonsCounter.getNumProcessed() + " patterns processed, " + reasonsCounter.getNumSuccessful() + " patterns loaded");
            if (reasonsCounter.getNumRejected() > 0) {
                GriffinLogger.info(reasonsCounter.getTopReasons());
            }
        }
        return reasonsCounter;
    }
}
