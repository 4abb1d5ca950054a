/*
 * Runs FilteredMatrixTest.APP in an engine, connects to it through the remote interface and builds
 * G's runtime table from the app's live data. The engine's Main cycle is repeated until the table
 * model shows G's filtered rows. The test then checks the model's columns, rows and cell text.
 */
package com.norsavia.components.filteredmatrix;

import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.design.runtime.IAppRealtimeDataListener;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * The FilteredMatrix runtime table of a MixedMatrix view, fed by a running app's live data.
 */
class FilteredMatrixRuntimeUIPanelTest extends AppTestSupport {
	@Test
	void showsTheFilteredRowNamesNumbersAndStrings() throws Exception {
		File appFile = writeApp(FilteredMatrixTest.APP);
		GAppEngine engine = start(appFile);
		IAppRemoteInterface remote = RuntimeApp.getRemoteInterface(appFile);
		// The listener ignores both callbacks. It is added before getAppLiveData is read.
		remote.addAppRealtimeDataListener(new IAppRealtimeDataListener() {
			public void realtimeDataReceived(File appPath, IAppRemoteInterface source) {
			}

			public void realtimeDataConnectionClosed() {
			}
		});
		IAppRuntimeData data = remote.getAppLiveData();
		// The bean is taken from a fresh load of the app file. The panel reads its values through
		// data, not through this bean.
		FilteredMatrix view = (FilteredMatrix) Design.load(appFile).getComponentFromName("G").getGAppBean();
		FilteredMatrixRuntimeUIPanel panel = (FilteredMatrixRuntimeUIPanel) view.getRuntimeViewPanel(data, null);
		// model is the panel's private table model, read by reflection.
		TableModel model = field(panel, "model");
		// Polls for up to 5 seconds: each pass runs one cycle and sleeps 50 ms, and the loop stops
		// once row 1, column 2 reads "pipe". The assertions below report the failure if the
		// deadline passes first.
		long deadline = System.currentTimeMillis() + 5000;
		do {
			engine.runCycle("Main");
			Thread.sleep(50);
		} while (!"pipe".equals(model.getValueAt(1, 2)) && System.currentTimeMillis() < deadline);
		// The columns are the row name, Price and Name. G keeps pump (Price 5) and pipe (Price 3),
		// sorted descending, so row 0 is r0 with "5" and row 1 holds "pipe". Cells come back as
		// strings.
		assertEquals(3, model.getColumnCount());
		assertEquals("Name", model.getColumnName(2));
		assertEquals(2, model.getRowCount());
		assertEquals("r0", model.getValueAt(0, 0));
		assertEquals("5", model.getValueAt(0, 1));
		assertEquals("pipe", model.getValueAt(1, 2));
		// The panel is closed before the remote connection it reads from.
		panel.close();
		remote.close();
	}
}
