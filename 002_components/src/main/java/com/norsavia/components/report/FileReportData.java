/*
 * Loads a CSV file into memory as a table holding only the requested columns, in the requested
 * order. The constructor splits the column list, skips a leading UTF-8 byte order mark, parses the
 * file with Apache Commons CSV using the first record as header, maps each requested name to a
 * header position, and copies every record into rowValues. Cells that parse as numbers are kept as
 * Double and formatted by TextUtils when read back; the getters only read the cached lists.
 */
package com.norsavia.components.report;

import com.norsavia.utils.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class FileReportData implements IReportTableData  {

    ArrayList<String> columns = new ArrayList<>();
        
    ArrayList<Object[]> rowValues = new ArrayList<>();
    
    public FileReportData(String filename, String columnNames) throws IOException
    {
        StringTokenizer tokenizer = new StringTokenizer(columnNames, ",");
        
        while (tokenizer.hasMoreElements()) {
           String token = tokenizer.nextToken().trim();
           if (token.trim().equals("")) continue;
           columns.add(token.trim());
        }

        try (InputStream inputStream = new FileInputStream(filename)) {
            
            // A pushback capacity of 3 equals the BOM length, so every byte read below can be
            // unread.
            PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, 3);
            
        // Skip a UTF-8 byte order mark if present
        byte[] bom = new byte[3];
        int bytesRead = pushbackInputStream.read(bom, 0, bom.length);
        
        // When the first bytes are not a BOM, they are pushed back; on an empty file bytesRead is
        // -1 and nothing is unread.
        if (bytesRead > 0 && (bom[0] != (byte) 0xEF || bom[1] != (byte) 0xBB || bom[2] != (byte) 0xBF)) {
            pushbackInputStream.unread(bom, 0, bytesRead);
        }

            try (InputStreamReader fileReader = new InputStreamReader(pushbackInputStream, StandardCharsets.UTF_8)) {
                
                // setHeader() with no names takes the header from the first record, and
                // setSkipHeaderRecord keeps that record out of the data rows.
                CSVFormat format = CSVFormat.DEFAULT.builder()
                        .setHeader()
                        .setIgnoreHeaderCase(true)
                        .setTrim(true)
                        .setSkipHeaderRecord(true).build();
                
                try(CSVParser parser = new CSVParser(fileReader, format))
                {   
                    List<String> fileHeaderNames = parser.getHeaderNames();
                    
                    int[] columnIndices = new int[columns.size()];
                    
                    for (int i=0; i<columns.size(); ++i) {
                        
                        // -1 marks a requested column missing from the header; the match is
                        // trimmed and case-insensitive, and the first matching header wins.
                        columnIndices[i] = -1;
                        
                        for (int j=0; j<fileHeaderNames.size(); ++j) {
                            
                            if (fileHeaderNames.get(j).trim().equalsIgnoreCase(columns.get(i))) {
                                columnIndices[i] = j;
                                break;
                            }
                        }
                    }
                    
                    for (CSVRecord rec : parser.getRecords())
                    {
                        // Records with no fields are skipped.
                        if (rec.size() < 1) continue;
                        
                        Object[] row = new Object[columnIndices.length];
                        for (int i = 0; i < columnIndices.length; ++i) {
                            // Missing columns and records shorter than the header give "".
                            if (columnIndices[i] >= 0 && columnIndices[i] < rec.size()) {
                                row[i] = rec.get(columnIndices[i]);
                                // Numeric text becomes a Double ("3.5" gives 3.5); anything else
                                // stays a String.
                                try { row[i] = Double.parseDouble((String)row[i]); } catch(NumberFormatException ex) {}
                            } else {
                                row[i]="";
                            }
                        }

                        rowValues.add(row);
                     }
                }
            }
        }
    }

    @Override
    public int getNumberOfColumns() {
        return columns.size();
    }

    @Override
    public int getNumberOfRows() {
        return rowValues.size();
    }

    @Override
    public String getColumnName(int col) {
        return columns.get(col);
    }

    @Override
    public String getCellValue(int row, int col) {
        // A cell holds either a Double or a String, so non-numeric cells fall through to toString.
        Object val = rowValues.get(row)[col];
        if (val instanceof Double) {
            return TextUtils.FormatDouble((Double)val);
        } 
        return val.toString();
    }
 
}
