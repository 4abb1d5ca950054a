/*
 * Command-line tool: main loads the app, finds the named component, and gets its customizer from a
 * BeanInfo class found by name. The dialog is built and shown on the event thread. invokeAndWait
 * returns only once the modal dialog has been disposed, and the process then exits with 0, whether
 * OK or Cancel was pressed.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignComponent;
import com.norsavia.design.GAppBeanInfo;
import com.norsavia.design.gui.GAppBeanCustomizer;

/**
 * The designer's part for one component: shows the component's customizer in a modal dialog and,
 * on OK, writes the edits into the bean and saves the app (.gapp and .gappj).
 *
 * java -cp "target/classes:target/lib/*" examples/EditComponent.java <app file> <component>
 */
public class EditComponent {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: EditComponent <app file> <component>");
			System.exit(2);
		}
		Design design = Design.load(new File(args[0]));
		DesignComponent component = design.getComponentFromName(args[1]);
		if (component == null) {
			System.err.println("No component named " + args[1]);
			System.exit(1);
		}
		// A bean that does not extend AbstractGAppBean fails here with a ClassCastException.
		AbstractGAppBean bean = (AbstractGAppBean) component.getGAppBean();
		// A bean of class a.b.Foo needs a class a.b.FooBeanInfo with a no-argument constructor;
		// without it the lookup throws before any window opens.
		GAppBeanInfo beanInfo = (GAppBeanInfo) Class.forName(bean.getClass().getName() + "BeanInfo")
				.getDeclaredConstructor().newInstance();

		SwingUtilities.invokeAndWait(() -> {
			GAppBeanCustomizer customizer = beanInfo.getBeanCustomizer();
			customizer.setBean(bean);

			JDialog dialog = new JDialog((JDialog) null, bean.getName() + " - " + beanInfo.getBeanTooltip(), true);
			JButton ok = new JButton("OK");
			JButton cancel = new JButton("Cancel");
			ok.addActionListener(e -> {
				// false keeps the dialog open: the customizer has told what is wrong
				if (!customizer.commitChanges())
					return;
				// Called only after a successful commit and before the save, so the saved design
				// follows it.
				bean.postPropertiesUpdate();
				try {
					design.save(design.getSaveFile());
					System.out.println("Saved " + design.getSaveFile());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				dialog.dispose();
			});
			cancel.addActionListener(e -> dialog.dispose());

			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(ok);
			buttons.add(cancel);
			dialog.add(customizer, BorderLayout.CENTER);
			dialog.add(buttons, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		});
		System.exit(0);
	}
}
