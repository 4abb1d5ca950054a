/*
 * Checks the table shown for a MixedMatrix while its app runs. Cells are filled from live runtime
 * data, local edits stay marked until sent, and sendUpdates writes them into the running engine.
 * The panel is built from the app file's design, not the engine's, and reads only through the
 * runtime data it is given. In the first test that is a remote interface's live data; in the
 * second it is a MapRuntimeData updated by hand. Update App writes edited cells into the saved app
 * file after a confirmation dialog, which a second thread answers.
 */
package com.norsavia.components.mixedmatrix;

import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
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
 * The MixedMatrix runtime table: number and string cells from live data, edits sent to the app.
 */
class MixedMatrixRuntimeUIPanelTest extends AppTestSupport {
	private static MixedMatrix matrix(Design design) {
		// Looks the component up by its name MM in the given design.
		return (MixedMatrix) design.getComponentFromName("MM").getGAppBean();
	}

	@Test
	void showsNumberAndStringCellsAndSendsEditsToTheRunningApp() throws Exception {
		File appFile = writeApp(MixedMatrixTest.APP);
		GAppEngine engine = start(appFile);
		IAppRemoteInterface remote = RuntimeApp.getRemoteInterface(appFile);
		// Both callbacks are empty; the panel reads its values through getAppLiveData.
		remote.addAppRealtimeDataListener(new IAppRealtimeDataListener() {
			public void realtimeDataReceived(File appPath, IAppRemoteInterface source) {
			}

			public void realtimeDataConnectionClosed() {
			}
		});
		MixedMatrixRuntimeUIPanel panel = (MixedMatrixRuntimeUIPanel) matrix(Design.load(appFile))
				.getRuntimeViewPanel(remote.getAppLiveData(), null);
		design(engine).setStringVariableValue("MM.Tag.r1", "live");
		// The value set in the engine reaches the panel only through the live data, so the test
		// waits. Table column 0 is Price and column 1 is Tag, with no row-name column.
		waitFor(() -> "live".equals(panel.model.getValueAt(1, 1)));
		assertEquals("live", panel.model.getValueAt(1, 1));
		// Price at r0 keeps its initialData 5 and is shown as text.
		assertEquals("5", panel.model.getValueAt(0, 0));

		panel.model.setValueAt("new", 0, 1);
		panel.model.setValueAt("9", 1, 0);
		// An edit not yet sent is shown with a trailing "*".
		assertEquals("new*", panel.model.getValueAt(0, 1));
		// sendUpdates writes both pending edits to the engine, and the "9" typed as text lands in
		// a number cell as 9.
		panel.model.sendUpdates();
		assertEquals("new", design(engine).getStringVariableValue("MM.Tag.r0"));
		assertEquals(9, value(engine, "MM.Price.r1"));
		panel.close();
		remote.close();
	}

	@Test
	void updateAppWritesAStringCellIntoTheSavedApp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the Update App dialog needs a display");
		File appFile = writeApp(MixedMatrixTest.APP);
		MapRuntimeData data = new MapRuntimeData();
		MixedMatrixRuntimeUIPanel panel = (MixedMatrixRuntimeUIPanel) matrix(Design.load(appFile)).getRuntimeViewPanel(data, null);
		// The arguments alternate name and value, giving the panel Price r0 = 5.0 and Tag r0 =
		// "x".
		data.update("MM.Price.r0", 5.0, "MM.Tag.r0", "x");
		// updateApp shows a modal confirmation and blocks the event thread. A second thread
		// therefore polls every 20 ms, up to 250 times, for the dialog and clicks its buttons on
		// the event thread.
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
		panel.model.setValueAt("saved", 0, 1);
		// Returns only once the dialog has been answered; join then waits for the answering thread
		// to end.
		SwingUtilities.invokeAndWait(panel.model::updateApp);
		answer.join();
		assertEquals("saved", Design.load(appFile).getStringVariableValue("MM.Tag.r0"));
		// The saved value becomes the cell's default, so the same text no longer counts as an edit
		// and shows without "*".
		assertEquals("saved", panel.model.getValueAt(0, 1), "the new default is no edit");
		panel.close();
		// Closing the panel removes its listener from the runtime data.
		assertEquals(0, data.listenerCount());
	}
}
