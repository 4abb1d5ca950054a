/*
 * Plain serializable holder with public fields: timestamp starts at 0 and values at null until a
 * caller sets them.
 */
package com.norsavia.memdb.server;

import java.io.Serializable;

/**
 * One row of a historical table: its timestamp (ms) and one value per tag, -99999.0 where the
 * column is empty.
 */
public class HistoricalTableRow implements Serializable {
	private static final long serialVersionUID = 1L;

	public long timestamp;
	public double[] values;

	public HistoricalTableRow() {
	}
}
