package com.norsavia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PearsonCorrelationTest {

	@Test
	void correlatesEachXWithEachYLeavingOutBadValues() {
		PearsonCorrelation corr = new PearsonCorrelation(1, 2);
		double[][] rows = { { 1, 2, 6 }, { 2, 4, 4 }, { 3, 6, 2 }, { 4, -99999, 0 } };
		for (double[] r : rows)
			corr.addData(new double[] { r[0] }, new double[] { r[1], r[2] });
		double[][] r = corr.calculate();
		assertEquals(1.0, r[0][0], 1e-9);
		assertEquals(-1.0, r[0][1], 1e-9);
	}
}
