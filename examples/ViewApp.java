/*
 * main loads the design, opens the app's remote interface and takes its live data object; a null
 * runtime info only prints a warning. On the event thread it builds one tab for each component
 * that implements IRuntimeView and has its view enabled. Each tab gets a link handler that selects
 * tabs by name. Closing the frame closes every panel and the remote interface, then exits. After
 * the frame is shown, main registers a listener that reports only a closed connection, and
 * returns; the window keeps running on the event thread.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.runtime.IAppRealtimeDataListener;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;

/**
 * The runtime viewer's part: connects to the running app of an app file and shows, one tab each,
 * the runtime view of every component whose view is enabled, fed by the app's live data. A link
 * in a view selects the tab of the component it names; closing the window closes the views.
 *
 * java -cp "target/classes:target/lib/*" examples/ViewApp.java <app file>
 */
public class ViewApp {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: ViewApp <app file>");
			System.exit(2);
		}
		File appFile = new File(args[0]);
		Design design = Design.load(appFile);
		IAppRemoteInterface remote = RuntimeApp.getRemoteInterface(appFile);
		if (remote.getApplicationRuntimeInfo() == null)
			System.err.println(appFile + " is not running: the views wait for its live data");
		IAppRuntimeData data = remote.getAppLiveData();

		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame(design.getSaveFile().getName());
			JTabbedPane tabs = new JTabbedPane();
			List<RuntimeViewPanel> panels = new ArrayList<>();
			for (GAppBean bean : design.getBeans()) {
				if (bean instanceof IRuntimeView && ((IRuntimeView) bean).isRuntimeViewEnabled()) {
					// Tab titles are the component names, so a link " pump " selects the tab
					// "Pump"; a name that matches no tab changes nothing, and if several titles
					// match, the last one is selected.
					RuntimeViewPanel panel = ((IRuntimeView) bean).getRuntimeViewPanel(data, link -> {
						for (int i = 0; i < tabs.getTabCount(); i++) {
							if (tabs.getTitleAt(i).equalsIgnoreCase(link.trim()))
								tabs.setSelectedIndex(i);
						}
					});
					panels.add(panel);
					tabs.addTab(bean.getName(), panel);
				}
			}
			frame.add(tabs);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					// The panels are closed before the remote interface, and exit comes last.
					panels.forEach(RuntimeViewPanel::close);
					remote.close();
					System.exit(0);
				}
			});
			frame.setSize(700, 450);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});

		remote.addAppRealtimeDataListener(new IAppRealtimeDataListener() {
			public void realtimeDataReceived(File appPath, IAppRemoteInterface source) {
			}

			public void realtimeDataConnectionClosed() {
				System.err.println("The live data connection closed");
			}
		});
	}
}
