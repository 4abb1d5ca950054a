/*
 * Plain serializable holder: its public fields stay null until a caller fills them, and nothing
 * checks that row values match tags in length.
 */
package com.norsavia.memdb.server;

import java.io.Serializable;

/**
 * The tags (column names) of a historical table and rows read from it, newest first.
 */
public class HistoricalTableDataSet implements Serializable {
	private static final long serialVersionUID = 1L;

	public String[] tags;
	public HistoricalTableRow[] rows;

	public HistoricalTableDataSet() {
	}
}
