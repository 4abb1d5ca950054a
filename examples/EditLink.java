/*
 * main takes either a link file path or a link name and resolves it to a file. It then loads the
 * configuration and finds the file to save back to. The editor dialog runs on the event thread
 * under invokeAndWait, which returns once the modal dialog closes. On OK the edits are validated,
 * committed into config and saved, with LinkJson for a JSON link file and with config.save
 * otherwise; Cancel just closes the dialog. Either way the process then exits with 0.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.datalinks.serialization.LinkJson;
import com.norsavia.datalinks.ui.IDataLinkEditor;

/**
 * The link manager's part for one data link: shows the link's settings editor in a modal dialog
 * and, on OK, writes the edits into the configuration and saves it to the file it was loaded from
 * (.link or .linkj).
 *
 * java -cp "target/classes:target/lib/*" examples/EditLink.java <link file or link name>
 */
public class EditLink {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: EditLink <link file or link name>");
			System.exit(2);
		}
		// found and loaded as DataLinkRunner does
		File file = PlatformSettings.IsDataLinkFileName(args[0]) ? new File(args[0])
				: PlatformSettings.GetDataLinkFileFromName(args[0]);
		if (!PlatformSettings.DataLinkFileExists(file)) {
			System.err.println("No link file " + file);
			System.exit(1);
		}
		IDataLinkConfig config = AbstractDataLinkConfig.load(file);
		// The dialog title and the save format both follow saveFile, not the file named by the
		// argument.
		File saveFile = PlatformSettings.ResolveLinkFileToLoad(file);

		SwingUtilities.invokeAndWait(() -> {
			IDataLinkEditor editor = config.getLinkSpecificEditor();

			JDialog dialog = new JDialog((JDialog) null, PlatformSettings.GetDataLinkNameFromFile(saveFile)
					+ " - " + config.getClass().getSimpleName(), true);
			JButton ok = new JButton("OK");
			JButton cancel = new JButton("Cancel");
			ok.addActionListener(e -> {
				// false keeps the dialog open: the editor has told what is wrong
				if (!editor.validateConfig())
					return;
				// Reached only after the editor accepted its input, so a refused edit leaves
				// config as it was loaded.
				editor.commit();
				try {
					if (PlatformSettings.IsJsonDataLinkFile(saveFile))
						LinkJson.save(config, saveFile);
					else
						config.save(saveFile);
					System.out.println("Saved " + saveFile);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				dialog.dispose();
			});
			cancel.addActionListener(e -> dialog.dispose());

			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(ok);
			buttons.add(cancel);
			dialog.add(editor.getComponent(), BorderLayout.CENTER);
			dialog.add(buttons, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		});
		System.exit(0);
	}
}
