/*
 * Checks the Matrix runtime table. The first test starts MatrixTest.APP, connects through the
 * app's remote interface with a listener whose callbacks do nothing, and builds the panel from the
 * remote live data. It then checks live values, a single sent edit, and an app update confirmed
 * through a dialog, which reaches both the running app and the saved file. The second test uses a
 * MapRuntimeData without a running app and checks column hiding, per-column alignment, and
 * listener removal on close.
 */
package com.norsavia.components.matrix;

import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.norsavia.components.tableview.ConfirmAppUpdateDialog;
import com.norsavia.design.Design;
import com.norsavia.design.runtime.IAppRealtimeDataListener;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.MapRuntimeData;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * The Matrix runtime table, fed by a running app's live data.
 */
class MatrixRuntimeUIPanelTest extends AppTestSupport {
	private static Matrix matrix(Design design) {
		return (Matrix) design.getComponentFromName("M").getGAppBean();
	}

	@Test
	void showsLiveValuesSendsAnEditAndUpdatesTheApp() throws Exception {
		// updateApp shows a ConfirmAppUpdateDialog, which cannot be shown without a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the Update App dialog needs a display");
		File appFile = writeApp(MatrixTest.APP);
		GAppEngine engine = start(appFile);
		IAppRemoteInterface remote = RuntimeApp.getRemoteInterface(appFile);
		remote.addAppRealtimeDataListener(new IAppRealtimeDataListener() {
			public void realtimeDataReceived(File appPath, IAppRemoteInterface source) {
			}

			public void realtimeDataConnectionClosed() {
			}
		});
		MatrixRuntimeUIPanel panel = (MatrixRuntimeUIPanel) matrix(Design.load(appFile))
				.getRuntimeViewPanel(remote.getAppLiveData(), null);
		engine.getDesign().setNumberVariableValue("M.A.r1", 3, 0);
		// Live values appear asynchronously, and a whole number shows without decimals.
		waitFor(() -> "3".equals(panel.model.getValueAt(1, 0)));
		assertEquals("3", panel.model.getValueAt(1, 0));

		panel.model.setValueAt("9", 0, 1);
		// An edited cell shows the parsed value with a trailing * until it is sent.
		assertEquals("9.0*", panel.model.getValueAt(0, 1));
		panel.model.sendUpdates();
		// sendUpdates writes the edited cell straight into the running app.
		assertEquals(9, value(engine, "M.B.r0"));
		// live data sent before the update may still arrive: wait for the app's new value
		waitFor(() -> "9".equals(panel.model.getValueAt(0, 1)));

		// updateApp runs on the Swing thread and shows the dialog, so this thread polls up to 250
		// × 20 ms = 5 s for it. When it appears, the thread clicks select-all and OK on the Swing
		// thread; if no dialog shows in time, it gives up and the later assertions fail.
		Thread answer = new Thread(() -> {
			try {
				for (int i = 0; i < 250; i++) {
					for (Window window : Window.getWindows()) {
						if (window instanceof ConfirmAppUpdateDialog && window.isShowing()) {
							SwingUtilities.invokeAndWait(() -> {
								try {
									((JButton) field(window, "selectAllButton")).doClick();
									((JButton) field(window, "okButton")).doClick();
								} catch (Exception ex) {
									throw new RuntimeException(ex);
								}
							});
							return;
						}
					}
					Thread.sleep(20);
				}
			} catch (Exception ex) {
			}
		});
		answer.start();
		panel.model.setValueAt("11", 1, 0);
		// invokeAndWait returns only after updateApp has finished.
		SwingUtilities.invokeAndWait(panel.model::updateApp);
		answer.join();
		assertEquals(11, value(engine, "M.A.r1"), "pushed to the running app");
		assertEquals(11, Design.load(appFile).getNumberVariableValue("M.A.r1").getDoubleValue(), "saved in the app");
		// The earlier sent 9 is saved along with the 11.
		assertEquals(9, Design.load(appFile).getNumberVariableValue("M.B.r0").getDoubleValue());
		panel.close();
		remote.close();
	}

	@Test
	void keepsEachShownColumnsOwnAlignmentWhenAColumnIsHidden() throws Exception {
		// Edits the app text so that one column gets an explicit horizontal alignment and the
		// other, with initial data [1, 2], is hidden.
		Design design = Design.load(writeApp(MatrixTest.APP.replace("[0, 0], \"userEditable\": true}", "[0, 0], \"displayHorizontalAlign\": 4}")
				.replace("\"initialData\": [1, 2],", "\"initialData\": [1, 2], \"displayColumn\": false,")));
		MapRuntimeData data = new MapRuntimeData();
		MatrixRuntimeUIPanel panel = (MatrixRuntimeUIPanel) matrix(design).getRuntimeViewPanel(data, null);
		// Only column B is shown, so it sits at table column 0 and keeps its own right alignment.
		assertEquals(1, panel.jTable.getColumnCount());
		assertEquals(SwingConstants.RIGHT, ((JLabel) panel.jTable.getColumnModel().getColumn(0).getCellRenderer()).getHorizontalAlignment());
		data.update("M.B.r1", 4.5);
		assertEquals("4.5", panel.model.getValueAt(1, 0));
		panel.close();
		// Closing the panel removes every listener it added to the data.
		assertEquals(0, data.listenerCount());
	}
}
