/*
 * Reads chosen numeric columns from a CSV file through CsvFileReader, keeps each row as a
 * DataSample, and hands the rows to JFreeChart through the in-memory ChartDataSet. The constructor
 * only splits the y-column list; writeChartImage then reads the file, fills the dataset, picks a
 * time-series or scatter chart from the chart type, and writes a PNG to the stream. ChartDataSet
 * takes its series count and keys from the outer yColumns field, so each sample's yValues array
 * must line up by index with that list.
 */
package com.norsavia.components.report;

import com.norsavia.utils.file.CsvFileReader;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

/**
 * Renders columns of a CSV file as a PNG chart; each name in the y-column list becomes one
 * series, in list order.
 */
public class FileChartRenderer implements IReportImageRenderer {
    
    String filename;
    String chartType;
    String xColumn;
    String[] yColumns;
    String title;
    String dateFormat;

    public FileChartRenderer(String filename, String chartType, String title, String xCol, String yCols, String dateFormat)
    {
        this.filename = filename;
        this.chartType = chartType;
        this.title = title;
        this.xColumn = xCol;
        this.dateFormat = dateFormat;
        
        // StringTokenizer drops empty pieces between commas, and the trim check drops blank ones,
        // so "a, ,b" yields ["a","b"].
        StringTokenizer tokenizer = new StringTokenizer(yCols, ",");
        ArrayList<String> cols = new ArrayList<String>();
        
        while (tokenizer.hasMoreTokens()) {
           String token = tokenizer.nextToken();
           if (!token.trim().equals("")) cols.add(token.trim());
        }

        yColumns = cols.toArray(new String[cols.size()]);
    }

    @Override
    public void writeChartImage(OutputStream out, int width, int height) throws Exception {

        boolean noXColumn = false;
        String[] colsToRead;
        
        // The x column is read first, so vals[0] is x and the rest follow yColumns order; for x
        // "t" and y ["a","b"] the reader is asked for ["t","a","b"].
        if (xColumn != null && !xColumn.equals("")) {
            colsToRead = new String[yColumns.length + 1];
            colsToRead[0] = xColumn;
            for (int i = 0; i < yColumns.length; ++i) {
                colsToRead[i + 1] = yColumns[i];
            }
        } else {
            noXColumn = true;
            colsToRead = yColumns;
        }
        
        ChartDataSet dataSet = new ChartDataSet();
        try(CsvFileReader reader = new CsvFileReader(filename, colsToRead)) {
        
            reader.getHeaderLine();

            if (!reader.isHasAllRequiredColumns()) {
               throw new Exception("FileChartRenderer: Not all columns are present in file");
            }

            // Without an x column, rows get x values 1, 2, 3 in file order.
            int counter = 1;
            while (true) {
               // A new Date is passed to readData for each row; if it then holds epoch zero, the
               // sample keeps a null timestamp.
               Date rowDate = new Date();   
               double[] vals = reader.readData(rowDate);
               // A null result from readData ends the loop.
               if (vals != null) {
                  DataSample sample = new DataSample();
                  if (noXColumn) {
                      sample.xValue = counter++;
                      sample.yValues = vals;
                      if (rowDate.getTime() != 0) sample.timestamp = rowDate;
                      dataSet.addSample(sample);
                  } else {
                      sample.xValue = vals[0];
                      // Copying from index 1 drops the x value, so yValues[s] belongs to series s.
                      sample.yValues = Arrays.copyOfRange(vals, 1, vals.length);
                      if (rowDate.getTime() != 0) sample.timestamp = rowDate;
                      dataSet.addSample(sample);
                  }

               } else {
                  break;
               }
            }
         } 
        
        
        JFreeChart chart = null;
        
        // An empty type, "line" and "timeseries" all give a time-series chart, whose date axis
        // reads each xValue as milliseconds since the epoch; only "timeseries" labels that axis
        // "Time".
        if (chartType.equalsIgnoreCase("line")||chartType.equalsIgnoreCase("timeseries")||chartType.equals(""))
        {
            String xAxisLabel = "";
            if (chartType.equalsIgnoreCase("timeseries")) xAxisLabel = "Time";
            
            chart = ChartFactory.createTimeSeriesChart(title, xAxisLabel, "", dataSet, true, true, false);
            
            if (dateFormat != null && !dateFormat.equals(""))
            {
                // The cast holds because createTimeSeriesChart builds its plot with a DateAxis as
                // domain axis.
                DateAxis dateAxis = (DateAxis)chart.getXYPlot().getDomainAxis();
                dateAxis.setDateFormatOverride(new SimpleDateFormat(dateFormat));
            }
            
        } else if (chartType.equalsIgnoreCase("scatter")||chartType.equalsIgnoreCase("xy"))
        {
            // The x column name becomes the domain axis label; it is null or empty when no x
            // column was given.
            chart = ChartFactory.createScatterPlot(title, xColumn, "", dataSet, PlotOrientation.VERTICAL, true, true, false);
        }
        
        // Any other chart type leaves chart null, and nothing is written to out.
        if (chart != null) {
            ChartUtils.writeChartAsPNG(out, chart, width, height);
        }
    }
    
    /**
     * One CSV row; ChartDataSet reads only xValue and yValues, never timestamp.
     */
    class DataSample {
        public Date timestamp;
        public double xValue;
        public double[] yValues;
    }
    
    /**
     * Every series has samples.size() items, and item i of series s is samples[i].yValues[s].
     */
    class ChartDataSet implements XYDataset
    {
        ArrayList<DataSample> samples = new ArrayList<DataSample>();
        DatasetGroup group;
        
        public ChartDataSet()
        {
            
        }
        
        public void addSample(DataSample sample)
        {
            samples.add(sample);
        }
        
        @Override
        public DomainOrder getDomainOrder() {
            return DomainOrder.ASCENDING;
        }

        @Override
        public int getItemCount(int i) {
            return samples.size();
        }

        @Override
        public Number getX(int series, int item) {
            return samples.get(item).xValue;
        }

        @Override
        public double getXValue(int series, int item) {
            return samples.get(item).xValue;
        }

        @Override
        public Number getY(int series, int item) {
            return samples.get(item).yValues[series];
        }

        @Override
        public double getYValue(int series, int item) {
            return samples.get(item).yValues[series];
        }

        @Override
        public int getSeriesCount() {
            return yColumns.length;
        }

        @Override
        public Comparable getSeriesKey(int i) {
            return yColumns[i];
        }

        /**
         * Linear search over yColumns; returns -1 for an unknown key.
         */
        @Override
        public int indexOf(Comparable cmprbl) {
            for (int i = 0; i < yColumns.length; ++i) {
                if (yColumns[i].equals(cmprbl)) return i; 
            }
            return -1;
        }

        /**
         * Listeners are neither stored nor notified, so the dataset sends no change events.
         */
        @Override
        public void addChangeListener(DatasetChangeListener dl) {
            
        }

        @Override
        public void removeChangeListener(DatasetChangeListener dl) {
            
        }

        @Override
        public DatasetGroup getGroup() {
            return group;
        }

        @Override
        public void setGroup(DatasetGroup dg) {
            group = dg;
        }
        
    }
}
