/*
 * Computes Pearson correlation coefficients between a set of X columns and a set of Y columns,
 * taken either from a CSV file or from a Matrix component in the same design. The results are
 * published as one number-array design variable per Y column, named "r_" plus the column name,
 * with one element per X column. The property setters call updateDesignVariables so these
 * variables follow the chosen source and columns. In CSV mode with useModelIO, the column names
 * come from a model loaded through ModelCache. triggerIn feeds every row into a
 * PearsonCorrelation, stores the result through updateVariableValues and fires "Continue", or
 * "Error" if anything throws. The transient caches (CSV timestamp, resolved matrix and indices,
 * model) are cleared by the setters that invalidate them.
 */
package com.norsavia.components.correlation;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.components.matrix.Matrix;
import com.norsavia.components.matrix.MatrixColumn;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberArrayVariable;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.utils.PearsonCorrelation;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * A component that calculates the Pearson
 *   correlation between a set of variables using data from either
 *   a CSV file or a matrix.
 */
public class Correlation extends AbstractGAppBean implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * TRIGGERS
	 */
	
	public Correlation()
	{
		// The input calls triggerIn on this bean; triggerIn fires output index 0 ("Continue") on
		// success and index 1 ("Error") on failure, so this array order must be kept.
		final TriggerInput inPort  = new TriggerInput("Calculate Model Correlation", this, "triggerIn");
		final TriggerOutput outPort = new TriggerOutput("Continue");
	    final TriggerOutput errPort = new TriggerOutput("Error");

	    setTriggerInputs(new TriggerInput[] { inPort });
	    setTriggerOutputs(new TriggerOutput[] { outPort, errPort });
	}
		
	/**
	 * Build the variables that will hold the correlation coefficients.
	 */
	private void buildDesignVariables(final String[] modelOutputs, final int numModelInputs)
	{
		// A null name list leaves the current variables untouched.
		if (modelOutputs == null) return;
		
		final DesignVariable[] newVars = new DesignVariable[modelOutputs.length];
		final DesignVariable[] curVars = getDesignVariables();
		for (int i = 0; i < newVars.length; ++i)
		{
			final String resVarName = "r_" + modelOutputs[i];
			// A current variable is reused only when it sits at the same position with the same
			// name, and it is resized to the new input count. Example: outputs {"a","b"} over
			// current {"r_a","r_c"} keeps r_a and creates a new r_b.
			if (curVars !=  null && i < curVars.length && curVars[i].getName().equals(resVarName)) 
			{
				newVars[i] = curVars[i];
				((NumberArrayVariable)newVars[i]).setArraySize(numModelInputs); 
			}
			else
			{
				newVars[i] = new NumberArrayVariable(this, resVarName, "Correlation value for " + modelOutputs[i], new double[numModelInputs]);
			}
		}
		
		// The whole list is replaced, so variables for columns no longer listed are dropped.
		setDesignVariables(newVars);
	}
	
	/**
	 * Store the correlation coefficients in the data variables.
	 */
	private void updateVariableValues(final double[][] corrs) throws Exception
	{
		final DesignVariable[] dsgVars = getDesignVariables();
		// Transposes corrs: variable j receives the array {corrs[0][j], corrs[1][j], ...}.
		// Example: for a 3x2 corrs and two variables, variable 0 gets corrs[0][0], corrs[1][0] and
		// corrs[2][0].
		final Data[][] varVals = new Data[dsgVars.length][corrs.length];

		// One timestamp is shared by every coefficient from a single calculation.
		final long time = System.currentTimeMillis();
		for (int i = 0; i < corrs.length; ++i)
		{
			for (int j = 0; j < varVals.length; ++j)
			{
				varVals[j][i] = new Data(time, corrs[i][j], 0);
			}
		}
		
		for (int i = 0; i < dsgVars.length; ++i)
		{
			final NumberArrayVariable yCorr = (NumberArrayVariable)dsgVars[i];
			yCorr.setData(varVals[i]);
		}		
	}
	
	/**
	 * PROPERTIES
	 */
	private int dataSourceType = DATA_SOURCE_CSV_FILE;
	public int getDataSourceType()
	{
		return dataSourceType;
	}
	public void setDataSourceType(int dataSourceType)
	{
		this.dataSourceType = dataSourceType;
		// Errors while rebuilding variables are printed and not rethrown, so setting the property
		// itself never fails; the other setters do the same.
		try
		{
			updateDesignVariables();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}

	protected String csvFilePath = "";
	public String getCsvFilePath()
	{
		return csvFilePath;
	}
	public void setCsvFilePath(String path)
	{
		this.csvFilePath = path;
		// Resetting the timestamp to 0 makes the next trigger re-read the file even if it has not
		// changed.
		csvFileLastModified = 0;
	}
	
	private boolean useModelIO = true;
	public boolean isUseModelIO()
	{
		return useModelIO;
	}
	public void setUseModelIO(boolean useModelIO)
	{
		this.useModelIO = useModelIO;
		try
		{
			updateDesignVariables();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}
	
	protected String modelName = "";
	public String getModelName()
	{
		return modelName;
	}
	public void setModelName(String name)
	{
		this.modelName = name;
		// Dropping the cached model makes getModel load the newly named one.
		this.model = null;
		csvFileLastModified = 0;
		try
		{
			updateDesignVariables();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Picks the variable names from the model outputs, the CSV Y columns or the matrix Y columns;
	 * any dataSourceType other than CSV is treated as matrix.
	 */
	public void updateDesignVariables()
	{
		if (dataSourceType == DATA_SOURCE_CSV_FILE && useModelIO)
		{
			try
			{
				// getModel refreshes the model field, which is read on the next line; if loading
				// fails, model is null and the resulting exception is caught and printed.
				getModel();
				buildDesignVariables(model.getOutputNames(), model.getNumInputs());
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
			}
		}
		else if (dataSourceType == DATA_SOURCE_CSV_FILE)
		{
			// Variables are rebuilt only when both column lists are non-empty, so clearing one
			// list keeps the previous variables.
			if (csvYColumns != null && csvYColumns.length > 0 && csvXColumns != null && csvXColumns.length > 0)
			{
				buildDesignVariables(csvYColumns, csvXColumns.length);
			}
		}
		else
		{
			if (matrixYColumns != null && matrixYColumns.length > 0 && matrixXColumns != null && matrixXColumns.length > 0)
			{
				buildDesignVariables(matrixYColumns, matrixXColumns.length);
			}
		}		
	}
	
	public void postPropertiesUpdate()
	{
		try
		{
			updateDesignVariables();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}
	
	private String[] csvXColumns = new String[0];
	public String[] getCsvXColumns()
	{
		return csvXColumns;
	}
	public void setCsvXColumns(String[] csvXColumns)
	{
		this.csvXColumns = csvXColumns;
		csvFileLastModified = 0;
		try
		{
			updateDesignVariables();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}
	
	private String[] csvYColumns = new String[0];
	public String[] getCsvYColumns()
	{
		return csvYColumns;
	}
	public void setCsvYColumns(String[] csvYColumns)
	{
		this.csvYColumns = csvYColumns;
		csvFileLastModified = 0;
		try
		{
			updateDesignVariables();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}
	
	private String matrixComponentName = "";
	public String getMatrixComponentName()
	{
		return matrixComponentName;
	}
	public void setMatrixComponentName(String matrixComponentName)
	{
		this.matrixComponentName = matrixComponentName;
		// A null matrix makes the next trigger resolve the component and its column indices again.
		matrix = null;
	}
	
	private String[] matrixXColumns = new String[0];
	public String[] getMatrixXColumns()
	{
		return matrixXColumns;
	}
	public void setMatrixXColumns(String[] matrixXColumns)
	{
		this.matrixXColumns = matrixXColumns;
		matrix = null;
		try
		{
			updateDesignVariables();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}
	
	private String[] matrixYColumns = new String[0];
	public String[] getMatrixYColumns()
	{
		return matrixYColumns;
	}
	public void setMatrixYColumns(String[] matrixYColumns)
	{
		this.matrixYColumns = matrixYColumns;
		matrix = null;
		try
		{
			updateDesignVariables();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * TRIGGERS
	 */
	private transient long csvFileLastModified;
	private transient Matrix matrix = null;
	private transient int[] matrixXIndices;
	private transient int[] matrixYIndices;
	public void triggerIn(final TriggerContext context) throws Exception
	{
		// The logger is taken from each trigger's context; getModel and copyTransientProperties
		// log only once it has been set here.
		logger = context.getLogger();
		
		try
		{
		    if (dataSourceType == DATA_SOURCE_CSV_FILE)
			{
				// File.lastModified returns 0 for a missing file, so a missing or unchanged file
				// skips the recalculation, keeps the previous coefficients and still fires
				// "Continue".
				if (csvFileLastModified < new File(csvFilePath).lastModified())
				{
					String[] xCols, yCols;
					if (useModelIO)
					{
						// On first use the model is loaded and the variables are built from its
						// outputs.
						if (model == null)
						{
							getModel();
							buildDesignVariables(model.getOutputNames(), model.getNumInputs());
						}
						
						xCols = model.getInputNames();
						yCols = model.getOutputNames();
					}
					else
					{
						xCols = csvXColumns;
						yCols = csvYColumns;
					}
					
					// X names come first, then Y names, so each row is split by position. Example:
					// with 2 inputs and 1 output, values {x1,x2,y} give xVals {x1,x2} and yVals
					// {y}.
					final String[] allCols = new String[xCols.length + yCols.length];
					System.arraycopy(xCols, 0, allCols, 0, xCols.length);
					System.arraycopy(yCols, 0, allCols, xCols.length, yCols.length);
					
					// try-with-resources closes the reader even when reading or calculating
					// throws.
					try (final CsvFileReader reader = new CsvFileReader(csvFilePath, allCols))
					{
						double[] xVals = new double[xCols.length];
						double[] yVals = new double[yCols.length];	
						
						final PearsonCorrelation corr = new PearsonCorrelation(xCols.length, yCols.length);
						
						double[] values;
				    	while ((values = reader.readData()) != null)
				    	{
				    		System.arraycopy(values, 0, xVals, 0, xVals.length);
				    		System.arraycopy(values, xVals.length, yVals, 0, yVals.length);
				    		
				    		corr.addData(xVals, yVals);
				    	}
				    	
						updateVariableValues(corr.calculate());
						
						// The timestamp is stored only after a successful calculation, so a
						// failure is retried on the next trigger.
						csvFileLastModified = new File(csvFilePath).lastModified();
					}
				}
			}
			else
			{
		    	// The matrix and the column positions are resolved only while the cached matrix is
		    	// null. That happens on the first trigger and after deserialization, since these
		    	// fields are transient, and after the component name or column lists are edited.
		    	if (matrix == null)
		    	{
		    		// A component that is not a Matrix throws a ClassCastException, which is
		    		// routed to the "Error" output.
		    		matrix = (Matrix)getDesign().getComponentFromName(matrixComponentName).getGAppBean();
		    		buildDesignVariables(matrixYColumns, matrixXColumns.length);
		    		
		    		final MatrixColumn[] matrixCols = matrix.getColumns();
		    		
		    		matrixXIndices = new int[matrixXColumns.length];
					for (int i = 0; i < matrixXColumns.length; ++i)
					{
						// The -1 marks a name not found yet; names match case-insensitively, and
						// the first matching column wins.
						matrixXIndices[i] = -1;
						for (int j = 0; j < matrixCols.length; ++j)
						{
							if (matrixXColumns[i].equalsIgnoreCase(matrixCols[j].getName()))
							{
								matrixXIndices[i] = j;
								break;
							}
						}
						if (matrixXIndices[i] < 0)
						{
							throw new Exception("Invalid matrix column " + matrixXColumns[i]);
						}
					}

					matrixYIndices = new int[matrixYColumns.length];
					for (int i = 0; i < matrixYColumns.length; ++i)
					{
						matrixYIndices[i] = -1;
						for (int j = 0; j < matrixCols.length; ++j)
						{
							if (matrixYColumns[i].equalsIgnoreCase(matrixCols[j].getName()))
							{
								matrixYIndices[i] = j;
								break;
							}
						}
						if (matrixYIndices[i] < 0)
						{
							throw new Exception("Invalid matrix column " + matrixYColumns[i]);
						}
					}
		    	}
					
				// Matrix values are read again on every trigger, with no change check as in CSV
				// mode. Example: X={"B"}, Y={"A"} over columns [A,B] give indices {1} and {0}, so
				// row {5,7} adds x=7, y=5.
				final double[][] matrixVals = matrix.getMatrixRowColumnValue();
				final PearsonCorrelation corr = new PearsonCorrelation(matrixXColumns.length, matrixYColumns.length);
				double[] xVals = new double[matrixXColumns.length];
				double[] yVals = new double[matrixYColumns.length];			
				for (double[] matrixVal : matrixVals)
				{
					for (int j = 0; j < xVals.length; ++j)
					{
						xVals[j] = matrixVal[matrixXIndices[j]];
					}
					for (int j = 0; j < yVals.length; ++j)
					{
						yVals[j] = matrixVal[matrixYIndices[j]];
					}
					
					corr.addData(xVals, yVals);
				}
				
				updateVariableValues(corr.calculate());
			}
			
			getTriggerOutputs()[0].processTrigger(this, context);
		} 
		catch (Exception ex)
		{
			// Any exception from either source is logged and turned into the "Error" trigger
			// rather than propagated.
			logger.error("{} : Error caclulating correlation.", name, ex);
			
			getTriggerOutputs()[1].processTrigger(this, context);
		}
	}
	
	public boolean isConfigured()
	{
		// CSV mode needs an existing file, plus either a model file found through PlatformSettings
		// or at least one X and one Y column; matrix mode checks only that the names are set.
		if (dataSourceType == DATA_SOURCE_CSV_FILE)
		{
			if (csvFilePath.equals("") || !new File(csvFilePath).exists())
				return false;
				
			if (useModelIO)
			{
				if (modelName.equals("") || !PlatformSettings.GetModelFileFromName(modelName).exists())
				{
					return false;
				}
			}
			else
			{
				if (csvXColumns == null || csvXColumns.length < 1)
				{
					return false;
				}
				if (csvYColumns == null || csvYColumns.length < 1)
				{
					return false;
				}
			}
		}
		else
		{
			if (matrixComponentName == null || matrixComponentName.equals(""))
			{
				return false;
			}
			if (matrixXColumns == null || matrixXColumns.length < 1)
			{
				return false;
			}
			if (matrixYColumns == null || matrixYColumns.length < 1)
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	public void copyTransientProperties(GAppBean bean) 
	{	
		// Copies the data of variables whose names match between the two beans; a failed copy is
		// logged and the loop moves on.
		final Correlation fromModel = (Correlation)bean;
		if (getDesignVariables().length > 0 && getDesignVariables().length > 0)
		{
			for (int i = 0; i < getDesignVariables().length; ++i)
			{
				for (final DesignVariable designVariable : fromModel.getDesignVariables())
				{
					if (getDesignVariables()[i].getName().equals(designVariable.getName()))
					{
						try
						{
							final INumberArrayVariable val = (NumberArrayVariable)designVariable;
							((NumberArrayVariable)getDesignVariables(i)).setData(val.getData());
						}
						catch (Exception ex)
						{
							if (logger != null)
								logger.error(ex.getMessage(), ex);
						}
					}
				}				
			}
		}	
		
		// Clearing the model makes the next getModel call load it again.
		model = null;
	}
	
	transient Logger logger = null;
	transient IModel model = null;
	private IModel getModel()
	{
		// A stale model is discarded so the lookup below reloads it.
		if (model != null && model.isStale())
		{
			model = null;
		}

		if (model == null)
		{
			try
			{
				// If the load fails, the error is logged and null is returned, which callers must
				// handle.
				model = ModelCache.getModel(modelName);
			}
			catch (Exception ex)
			{
				if (logger != null)
					logger.error(ex.getMessage(), ex);
			}
		}
		
		return model;
	}

	@Override
	public String[] getSearchKeywords()
	{
		final ArrayList<String> words = new ArrayList<String>();
		// Adds the non-empty names, paths and column lists so the component can be found by them.
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		
		// Unique fields
		if (modelName != null && !modelName.isEmpty())
		{
			words.add(modelName);
		}
		
		if (csvFilePath != null && !csvFilePath.isEmpty())
		{
			words.add(csvFilePath);
		}
		
		if (matrixComponentName != null && !matrixComponentName.isEmpty())
		{
			words.add(matrixComponentName);
		}
		
		if (csvXColumns != null && csvXColumns.length > 0)
		{
			words.addAll(Arrays.asList(csvXColumns));
		}
		
		if (csvYColumns != null && csvYColumns.length > 0)
		{
			words.addAll(Arrays.asList(csvYColumns));
		}
		
		if (matrixXColumns != null && matrixXColumns.length > 0)
		{
			words.addAll(Arrays.asList(matrixXColumns));
		}
		
		if (matrixYColumns != null && matrixYColumns.length > 0)
		{
			words.addAll(Arrays.asList(matrixYColumns));
		}
		
		return words.toArray(new String[words.size()]);
	}
	
	/**
	 * Both updateDesignVariables and triggerIn treat any value other than DATA_SOURCE_CSV_FILE as
	 * the matrix source.
	 */
	public static final int DATA_SOURCE_CSV_FILE = 0;
	public static final int DATA_SOURCE_MATRIX = 1;
}
