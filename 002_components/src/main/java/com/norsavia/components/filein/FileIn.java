/*
 * Reads CSV data into design variables, either one data line per trigger or the whole file into a
 * named matrix component. triggerIn resolves the path, then calls loadCsvToMatrix or
 * readOneLineFromCsv. Success fires output 0; end of file, or any exception, fires output 1. Line
 * mode keeps a BufferedReader open across triggers: readHeader maps each ColumnVariablePair's
 * column name to a header position in columnIndices, and readValues converts the next non-blank
 * line. updateDesignVariables must have built the variables for the current pairs, since values
 * are stored by index: one variable per pair, then the "Values" array, then "NumVariables".
 */
package com.norsavia.components.filein;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.DateTimeParser;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class FileIn extends AbstractGAppBean implements Serializable, Cloneable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Output order matters: triggerIn fires index 0 to continue and index 1 on end of file or
	 * error, and the input is bound by method name to triggerIn.
	 */
	public FileIn()
	{
		TriggerInput inPort = new TriggerInput("Read File", this, "triggerIn");
		TriggerOutput outPort = new TriggerOutput("Continue");
		TriggerOutput eofPort = new TriggerOutput("End of File or Error");
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { outPort, eofPort });
	}

	/**
	 * @see java.io.Serializable#
	 *      readResolve()method
	 */
	private Object readResolve()
	{
		// Add triggerIn if it doesn't exist
		TriggerInput inPort = getTriggerInputs(0);
		// Patches instances deserialized without a trigger method name or without the second
		// output, so the indexes triggerIn uses exist.
		if (inPort.getTriggerMethodName() == null)
			inPort.setTriggerMethodName("triggerIn");

		// Add End-of-File output
		if (getTriggerOutputs().length < 2)
		{
			// The existing first output stays at index 0, and the new end-of-file output takes
			// index 1.
			TriggerOutput contPort = getTriggerOutputs(0);
			TriggerOutput eofPort = new TriggerOutput("End of File or Error");
			setTriggerOutputs(new TriggerOutput[] { contPort, eofPort });

		}

		// Returning this keeps the patched deserialized object itself as the result.
		return this;
	}

	// ////////////////////////////////////////////
	// stopAtEOF
	//
	private boolean stopAtEOF = false;

	public boolean isStopAtEOF()
	{
		return stopAtEOF;
	}

	/**
	 * When false, readValues wraps at end of file by reopening the file and returning its first
	 * data line again; when true, end of file fires output 1.
	 */
	public void setStopAtEOF(boolean stopAtEOF)
	{
		this.stopAtEOF = stopAtEOF;
	}

	// ///////////////////////////////////////
	// columnVariablePairs
	//
	protected ColumnVariablePair[] columnVariablePairs;

	public ColumnVariablePair[] getColumnVariablePairs()
	{
		return columnVariablePairs;
	}

	/**
	 * Replacing the whole array also rebuilds the design variables so their indexes line up with
	 * the pairs.
	 */
	public void setColumnVariablePairs(ColumnVariablePair[] columnVariablePairs)
	{
		this.columnVariablePairs = columnVariablePairs;
		updateDesignVariables();
	}
	
	/**
	 * For n pairs, builds n + 2 variables; e.g. pairs [numeric "Temp", string "Label"] give [Temp,
	 * Label, Values(2 numbers), NumVariables = 2]. A null pair array leaves no variables.
	 */
	public void updateDesignVariables()
	{
		if (columnVariablePairs != null)
		{
			DesignVariable[] newVars = new DesignVariable[columnVariablePairs.length + 2];
			NumberVariable[] numVars = new NumberVariable[columnVariablePairs.length];
			for (int i = 0; i < columnVariablePairs.length; i++)
			{
				// Column type 0 is numeric; every other type value becomes a string variable.
				if (columnVariablePairs[i].columnType == 0)
					newVars[i] = new NumberVariable(this, columnVariablePairs[i].variableName, columnVariablePairs[i].columnName, 0.0);
				else
					newVars[i] = new StringVariable(this, columnVariablePairs[i].variableName, columnVariablePairs[i].columnName, "");

				// The index array is always all numeric
				numVars[i] = new NumberVariable(this, columnVariablePairs[i].variableName, columnVariablePairs[i].columnName, 0.0);
			}

			// Index n is where readOneLineFromCsv looks the array up, so this slot must directly
			// follow the per-pair variables.
			newVars[columnVariablePairs.length] = new NumberArrayVariable(this, "Values", "Numeric values of all columns", numVars);
			// Holds the pair count as its initial value.
			newVars[columnVariablePairs.length + 1] = new NumberVariable(this, "NumVariables", "Number of tags in this component", columnVariablePairs.length);
			setDesignVariables(newVars);
		}
		else
		{
			setDesignVariables(new DesignVariable[0]);
		}
	}

	/**
	 * Rebuilds the variables after a property edit so index-based lookups match the pairs.
	 */
	public void postPropertiesUpdate()
	{
		updateDesignVariables();
	}
	
	public ColumnVariablePair getColumnVariablePairs(int index)
	{
		return columnVariablePairs[index];
	}

	/**
	 * Unlike the array setter, this replaces one pair without rebuilding the design variables.
	 */
	public void setColumnVariablePairs(int index, ColumnVariablePair newColumnVariablePairs)
	{
		columnVariablePairs[index] = newColumnVariablePairs;
	}

	// ////////////////////////////////////////
	// filePath
	//
	protected String filePath;

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	
	// ///////////////////////////////////////
	// loadToMatrix
	//

	private boolean loadToMatrix = false;
	/**
	 * Name of the component that receives the whole file when loadToMatrix is set;
	 * designComponentNameChanged follows renames of it.
	 */
	private String matrixComponent;

	public boolean isLoadToMatrix()
	{
		return loadToMatrix;
	}

	public void setLoadToMatrix(boolean loadToMatrix)
	{
		this.loadToMatrix = loadToMatrix;
	}

	public String getMatrixComponent()
	{
		return matrixComponent;
	}

	public void setMatrixComponent(String matrixComponent)
	{
		this.matrixComponent = matrixComponent;
	}
	
	// ///////////////////////////////////////
	// Runtime Variables
	//
	transient String readerFilePath;
	/**
	 * Stays open between triggers so each trigger reads the next line; readerFilePath records
	 * which path it was opened for.
	 */
	transient BufferedReader reader;
	/**
	 * One entry per pair: the matching header position, or -1 when no header matches.
	 */
	transient int[] columnIndices;
	/**
	 * Once set, this resolved variable is used on every later trigger before filePath is checked
	 * again.
	 */
	transient IResolvedStringVariable resolvedFilePathVar;
	/**
	 * Shared by all instances and compiled on first use in getCsvPattern.
	 */
	static transient Pattern csvSplitPattern;
	
	// ///////////////////////////////////////
	// Trigger Methods
	//

	public void triggerIn(TriggerContext context) throws Exception
	{
		try
		{
			// Resolution order: cached variable, then an existing file at filePath, then filePath
			// treated as a string variable expression.
			String resolvedFilePath = null;
			if (resolvedFilePathVar != null)
			{
				resolvedFilePath = resolvedFilePathVar.getStringValue();
			}
			else if (new File(filePath).exists())
			{
				resolvedFilePath = filePath;
			}
			else if (getDesign().isValidStringVariable(filePath))
			{
				// The expression is resolved only once and cached for later triggers.
				resolvedFilePathVar = getDesign().resolveStringVariable(filePath);
				resolvedFilePath = resolvedFilePathVar.getStringValue();
			}

			// Neither an existing file nor a valid variable; the exception is caught below and
			// routed to output 1.
			if (resolvedFilePath == null)
			{
				throw new Exception(getName() + ": Invalid file path " + filePath);
			}

			// check if we are differing from the last file path (so we can get
			// a new reader). Only check if we already have a reader
			if (readerFilePath != null && reader != null && !readerFilePath.equalsIgnoreCase(resolvedFilePath))
			{
				// Clearing reader makes readValues reopen through readHeader for the new path. The
				// comparison ignores case, so paths that differ only in case keep the old reader.
				reader.close();
				reader = null;
				readerFilePath = null;
			}
			
			// Load mixed csv to matrix if it is set to load
			if (loadToMatrix)
			{
				// Matrix mode reloads the whole file on each trigger and continues unless an
				// exception occurs.
				loadCsvToMatrix(resolvedFilePath);
				getTriggerOutputs()[0].processTrigger(this, context);
			}
			else
			{
				if (readOneLineFromCsv(resolvedFilePath))
				{
					getTriggerOutputs()[0].processTrigger(this, context);
				}
				else
				{
					getTriggerOutputs()[1].processTrigger(this, context);
				}
			}
		}
		catch (Exception ex)
		{
			// Errors from any step above are logged and sent to output 1 rather than thrown.
			context.getLogger().error(ex.getMessage(), ex);
			getTriggerOutputs()[1].processTrigger(this, context);
		}
	}

	private boolean readOneLineFromCsv(String resolvedFilePath) throws Exception {
		// goes and updates the variables
		Object[] vals = readValues(resolvedFilePath, !stopAtEOF);
		// vals is null only when stopAtEOF is set and the file is exhausted, since otherwise
		// readValues wraps.
		if (vals == null)
			return false;

		// Add values to variables
		NumberArrayVariable valuesArray = (NumberArrayVariable)getDesignVariables(columnVariablePairs.length);
		// Sized from the array variable built by updateDesignVariables, one slot per pair.
		double[] numVals = new double[valuesArray.getArraySize()];
		int[] statuses = new int[numVals.length];
		// Element i is named after pair i, so it holds that pair's value. For pairs [num, str, num],
		// slots 0 and 2 are filled and slot 1 stays 0.0 with status 0.
		for (int i=0; i<columnVariablePairs.length; i++)
		{
			if (columnVariablePairs[i].columnType == 0)
			{
				if (i < vals.length)
					numVals[i] = (Double) vals[i];
				else
					numVals[i] = -99999.0;

				// Status 2 when DoubleMath.IsBad flags the value, otherwise 0.
				statuses[i] = DoubleMath.IsBad(numVals[i]) ? 2 : 0;
				((NumberVariable) getDesignVariables(i)).setDoubleValue(numVals[i], statuses[i]);
			}
			else
			{
				if (i < vals.length)
					((StringVariable) getDesignVariables(i)).setStringValue((String) vals[i]);
				else
					((StringVariable) getDesignVariables(i)).setStringValue("");
			}
		}

		// Update the values array
		valuesArray.setDoubleValue(numVals, statuses);

		return true;
	}
	
	/**
	 * Tries, in order: a number, with one trailing % stripped ("45%" gives 45.0); a single
	 * character's code ("A" gives 65.0); a date-time as epoch milliseconds; a time span; otherwise
	 * -99999.0.
	 */
	private double toNumber(String val) {
		String toParse = val.trim();
		try
		{
			// The length check keeps a lone "%" intact, so it falls to the single-character case
			// and gives 37.0.
			if (toParse.length() > 1 && toParse.charAt(toParse.length()-1) == '%')
				toParse = toParse.substring(0, toParse.length()-1);
			return Double.parseDouble(toParse);
		}
		catch (NumberFormatException ex)
		{
			// Single Character, Use character ASCII value
			if (toParse.length() == 1)
				return toParse.charAt(0);

			Date dateTime = DateTimeParser.parseDateTime(toParse);
			if (dateTime != null)
				return dateTime.getTime();

			try
			{
				return DateTimeParser.parseTimeSpan(toParse);
			}
			catch (NumberFormatException e)
			{
				return -99999.0;
			}
		}
	}

	/**
	 * Type 0 yields numeric Data with status 0, type 2 yields string Data, and any other type
	 * yields an empty Data.
	 */
	private Data toData(String val, byte type) {
		switch (type) {
			case (byte)0:
				try {
					return new Data(System.currentTimeMillis(), toNumber(val), 0);
				} catch (NumberFormatException ex) {
					return new Data(System.currentTimeMillis(), -99999.0, 2);
				}
			case (byte)2:
				return new Data(System.currentTimeMillis(), (byte)2, val, 0);
			default:
				return new Data();
		}
	}

	private void loadCsvToMatrix(String resolvedFilePath) throws IOException {
		// The component is looked up by matrixComponent; its bean must implement ICsvDataMatrix.
		Object matrixObj = getDesign().getComponentFromName(matrixComponent).getGAppBean();
		if (matrixObj == null || !(matrixObj instanceof ICsvDataMatrix)) {
			throw new IOException("Invalid matrix object. Matrix needs to be Mixed Matrix type");
		}

		final ICsvDataMatrix matrix = (ICsvDataMatrix)matrixObj;
		final ICsvDataMatrixColumn[] matrixColumns = matrix.getColumns();
		// Keys are lower-cased, so matrix columns whose names differ only in case collapse to the
		// last one.
		HashMap<String, ICsvDataMatrixColumn> nameMatrixColumnMap = new HashMap<>();
		for (ICsvDataMatrixColumn col: matrixColumns) {
			nameMatrixColumnMap.put(col.getName().toLowerCase(), col);
		}

		try (InputStream inputStream = new FileInputStream(resolvedFilePath)) {
			// Pushback capacity 3 lets the three probed bytes be returned when they are not a BOM.
			PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, 3);

			byte[] bom = new byte[3];
			// bytesRead can be under 3 for a short file, which is why only that many bytes are
			// pushed back.
			int bytesRead = pushbackInputStream.read(bom, 0, bom.length);

			// Check if the first three bytes match the UTF-8 BOM
			if (bom[0] != (byte) 0xEF || bom[1] != (byte) 0xBB || bom[2] != (byte) 0xBF) {
				// If not, push back the bytes, so they can be read by UTF-8 Reader correctly
				pushbackInputStream.unread(bom, 0, bytesRead);
			}

			try (InputStreamReader fileReader = new InputStreamReader(pushbackInputStream, StandardCharsets.UTF_8)) {

				// The first record is taken as the header and is not returned as data; header
				// lookups ignore case and fields are trimmed.
				CSVFormat format = CSVFormat.DEFAULT.builder()
				.setHeader()
				.setIgnoreHeaderCase(true)
				.setTrim(true)
				.setSkipHeaderRecord(true)
				.build();

				try (CSVParser parser = new CSVParser(fileReader, format)) {
					final ArrayList<String> validColumnNames = new ArrayList<>();
					final ArrayList<ArrayList<Data>> validColumnData = new ArrayList<>();
					final ArrayList<Byte> validColumnDataType = new ArrayList<>();
					final ArrayList<ICsvDataMatrixColumn> validColumns = new ArrayList<>();

					// Get all the headers that exists in the dataMatrix as valid columns
					for (String headerName: parser.getHeaderNames()) {
						// A header matches a matrix column by its lower-cased name, or by its
						// lower-cased alphanumeric-and-underscore form; unmatched headers are
						// ignored.
						final String arrName = TextUtils.ToAlphaNumericAndUnderscore(headerName).toLowerCase(); 
						if (nameMatrixColumnMap.containsKey(headerName.toLowerCase()) || nameMatrixColumnMap.containsKey(arrName)) {
							ICsvDataMatrixColumn col = nameMatrixColumnMap.get(headerName.toLowerCase());
							if (col == null) col = nameMatrixColumnMap.get(arrName);
							validColumns.add(col);
							validColumnNames.add(headerName);
							validColumnData.add(new ArrayList<>());
							// Matrix column type 3 is read as string Data (type 2); all other
							// column types are read as numbers.
							int matrixColType = col.getColumnType();
							if (matrixColType == 3) {
								validColumnDataType.add((byte)2);
							} else {
								validColumnDataType.add((byte)0);
							}
						}
					}
					List<String> rowNames = new ArrayList<>();
					int numValidColumns = validColumnNames.size();
					long rowNum = 0;

					for (final CSVRecord rec : parser.getRecords()) {
						// Records with no fields are skipped and do not take a row name.
						if (rec.size() < 1) {
							continue;
						}
						// Rows are named by kept-record order, so the third kept record is "row2".
						rowNames.add("row" + rowNum ++);
						for (int i=0; i<numValidColumns; i++) {
							// A row shorter than the header reads its missing fields as empty
							if (!rec.isSet(validColumnNames.get(i))) {
								validColumnData.get(i).add(toData("", validColumnDataType.get(i)));
								continue;
							}
							Data cell = toData(rec.get(validColumnNames.get(i)), validColumnDataType.get(i));
							// Date Time columns (type 1) hold epoch seconds; toNumber gives a date in ms
							if (validColumns.get(i).getColumnType() == 1 && DateTimeParser.parseDateTime(rec.get(validColumnNames.get(i))) != null)
								cell.setDoubleValue(cell.getDoubleValue() / 1000.0);
							validColumnData.get(i).add(cell);
						}
					}

					// Assign data to each column
					matrix.setRowNames(rowNames.toArray(new String[0]));
					for (int i = 0; i < numValidColumns; i++) {
						validColumns.get(i).setColumnData(validColumnData.get(i).toArray(new Data[0]));
					}
					// Every matrix column, including those absent from the file, gets the new row
					// count; unmatched columns receive no data here.
					for (ICsvDataMatrixColumn col: matrixColumns) {
						col.setNumRows(rowNames.size());
					}
				}
			}
		}
	}
	
	private static Pattern getCsvPattern() {
		if (csvSplitPattern == null) {
			// Splits only on commas followed by an even number of quotes up to the end of the
			// line, i.e. commas outside quoted fields: a,"b,c",d gives [a, "b,c", d]. Trailing
			// empty fields are dropped by split(line), kept by split(line, -1).
			csvSplitPattern = Pattern.compile(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		}
		return csvSplitPattern;
	}

	/**
	 * Closes any open reader, reopens the file past an optional UTF-8 BOM, reads the first
	 * non-blank line as the header and rebuilds columnIndices.
	 */
	public void readHeader(String resolvedFilePath) throws IOException
	{
		if (reader != null)
		{
			reader.close();
			reader = null;
		}

		// This stream stays open in reader so readValues can continue from the line after the
		// header.
		PushbackInputStream pushbackInputStream = new PushbackInputStream(new FileInputStream(resolvedFilePath), 3);

		byte[] bom = new byte[3];
		int bytesRead = pushbackInputStream.read(bom, 0, bom.length);

		// Check if the first three bytes match the UTF-8 BOM
		if (bom[0] != (byte) 0xEF || bom[1] != (byte) 0xBB || bom[2] != (byte) 0xBF) {
			// If not, push back the bytes, so they can be read by UTF-8 Reader correctly
			pushbackInputStream.unread(bom, 0, bytesRead);
		}

		reader = new BufferedReader(new InputStreamReader(pushbackInputStream, StandardCharsets.UTF_8));
		readerFilePath = resolvedFilePath;

		String header = readLine();
		// Split the header line into tokens
		String[] tokens;
		tokens = getCsvPattern().split(header);
		// Strips one pair of surrounding quotes from each token; quotes inside the field are left
		// as they are.
		tokens = Arrays.stream(tokens).map(v ->{
			v = v.trim();
			if (v.length() > 1 && v.charAt(0) == '\"' && v.charAt(v.length() - 1) == '\"') {
				return v.substring(1, v.length() - 1);
			}
			return v;
		}).toArray(String[]::new);


		// Iterate through the tags and match them with the tokens
		columnIndices = new int[columnVariablePairs.length];
		for (int i = 0; i < columnVariablePairs.length; i++)
		{
			columnIndices[i] = -1;
			for (int j = 0; j < tokens.length; j++)
			{
				// Matching ignores case and surrounding whitespace; the first matching header
				// wins.
				if (columnVariablePairs[i].columnName.trim().toLowerCase().equals(tokens[j].trim().toLowerCase()))
				{
					columnIndices[i] = j;
					break;
				}
			}
		}
	}
	
	private String readLine() throws IOException {
		return readLineSkipEmpty(reader);
	}

	/**
	 * Lines of only whitespace are skipped; null means end of file.
	 */
	private static String readLineSkipEmpty(BufferedReader fileReader) throws IOException {
		String line;
		while((line = fileReader.readLine()) != null && line.trim().equals("")) {}
		return line;
	}

	/**
	 * Opens the file and reads its header on first use, so the first call returns the first data
	 * line.
	 */
	private Object[] readValues(String resolvedFilePath, boolean wrap) throws Exception {
		if (reader == null)
			readHeader(resolvedFilePath);

		String line = readLine();
		if(line == null) {
			if (!wrap) {
				return null;
			}
			// Wrapping reopens the file, so the line read next is the first data line again.
			readHeader(resolvedFilePath);
			line = readLine();
		}

		// Still null after reopening means the file has a header but no data lines.
		if(line == null) {
			throw new Exception("Empty CSV file");
		}


		// Split the line into tokens, keeping trailing empty fields
		String[] tokens;
		// The -1 limit keeps trailing empty fields, so "1,2," gives three tokens.
		tokens = getCsvPattern().split(line, -1);
		tokens = Arrays.stream(tokens).map(v ->{
			v = v.trim();
			if (v.length() > 1 && v.charAt(0) == '\"' && v.charAt(v.length() - 1) == '\"') {
				return v.substring(1, v.length() - 1);
			}
			return v;
		}).toArray(String[]::new);
		
		// Convert the tokens of each configured column
		Object[] retval = new Object[columnVariablePairs.length];
		for (int i=0; i<columnVariablePairs.length; i++)
		{
			if (columnVariablePairs[i].columnType == 0)
			{
				// A column missing from the header reads as -99999.0.
				retval[i] = -99999.0;
				if (columnIndices[i] >= 0)
				{
					// A line with fewer fields than this index throws
					// ArrayIndexOutOfBoundsException, which triggerIn routes to output 1.
					retval[i] = toNumber(tokens[columnIndices[i]]);
				}
			}
			else
			{
				if (columnIndices[i] >= 0)
				{
					retval[i] = tokens[columnIndices[i]];
				}
				else
				{
					// A missing string column reads as the empty string.
					retval[i] = "";
				}
			}
		}

		return retval;
	}

	/**
	 * @see GAppBean
	 */
	@Override
	public void copyTransientProperties(GAppBean bean)
	{
		// Clears this instance's reader, so its next line read reopens the file from the header.
		reader = null;
	}

	// ///////////////////////////////////////
	// isConfigured(designContext)
	//
	public boolean isConfigured()
	{
		// Configured when the path is non-blank and is either an existing file or a valid string
		// variable expression.
		if (filePath == null || filePath.trim().equals(""))
			return false;
		else
			return new File(filePath).exists() || getDesign().isValidStringVariable(filePath);
	}

	// ///////////////////////////////////////
	// Data file column read methods
	// Used when configuring Column Variable pairs
	//

	/**
	 * Read the column names from the data file header row
	 * 
	 * @param csvFile
	 *            csv file to read
	 * @return Array of column names as strings
	 * @throws Exception
	 */
	public static String[] readHeader(File csvFile) throws Exception
	{
		String[] tokens;
		// Unlike the instance readHeader, this uses FileReader's default charset and does not skip
		// a BOM.
		try (BufferedReader reader = new BufferedReader(new FileReader(csvFile))) {
			String header = readLineSkipEmpty(reader);

			tokens = getCsvPattern().split(header);

			tokens = Arrays.stream(tokens).map(v -> {
				v = v.trim();
				if (v.length() > 1 && v.charAt(0) == '\"' && v.charAt(v.length() - 1) == '\"') {
					return v.substring(1, v.length() - 1);
				}
				return v;
			}).toArray(String[]::new);
		}

		// Scrub out token names that are empty
		ArrayList<String> validNames = new ArrayList<String>();
		// Blank header names are dropped, so "a,,b" gives [a, b] and positions here can differ
		// from the file's column positions.
		for (String token : tokens)
		{
			if (!token.trim().equals(""))
				validNames.add(token.trim());
		}
		return validNames.toArray(new String[validNames.size()]);
	}

	
	// ///////////////////////////////////////
	// Search Methods
	//

	/**
	 * @see AbstractGAppBean#getSearchKeywords() method
	 */
	@Override
	public String[] getSearchKeywords()
	{
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		if (columnVariablePairs != null)
		{
			for (ColumnVariablePair pair : columnVariablePairs)
			{
				// Names are added once each; filePath is added without this check.
				if (!words.contains(pair.columnName))
					words.add(pair.columnName);
				if (!words.contains(pair.variableName))
					words.add(pair.variableName);
			}
		}
		if (filePath != null && !filePath.trim().equals(""))
			words.add(filePath);
		return words.toArray(new String[words.size()]);
	}

	/**
	 * @see AbstractGAppBean#hasSameConfiguration(GAppBean) method
	 */
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		FileIn oth = (FileIn) other;
		// columnIndices is runtime state taken from the file header, so it takes part in this
		// comparison.
		if (Arrays.equals(columnIndices, oth.columnIndices)
			&& TextUtils.deepEquals(columnVariablePairs, oth.columnVariablePairs)
			&& TextUtils.equals(filePath, oth.filePath)) {
			return super.hasSameConfiguration(other);
		}

		return false;
	}
	
	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		// Only an exact name match is followed.
		if (matrixComponent != null && matrixComponent.equals(oldName)) {
			matrixComponent = newName;
		}
	}	
}
