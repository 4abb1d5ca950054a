/*
 * A Swing editor that lets the user pick one of a JavaCall bean's CustomClass functions and
 * configure its call arguments. initializeCustomizer fills the combo box from the CustomClass and
 * selects the bean's current function. Each selection rebuilds the argument editor, reusing the
 * bean's arguments by name when the selection is the bean's own function. The Configure Functions
 * button edits the CustomClass in a dialog and then reloads the list and arguments. commitChanges
 * validates the arguments and writes the function name and arguments to the bean.
 */
package com.norsavia.components.javacall;

import com.norsavia.design.extcall.CallParameter;
import com.norsavia.design.extcall.CallParametersEditorPanel;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.extcall.CallParamInfo;
import com.norsavia.extcall.java.CustomClass;
import com.norsavia.extcall.java.CustomClassEditorDialog;
import com.norsavia.extcall.java.JavaMethod;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * This class is a Functional Editor for the JavaCall bean.
 */
public class JavaCallCustomizer extends GAppBeanCustomizer {
	private JPanel argEditorParentPanel;
	private JScrollPane callParamSP;
	private JComboBox<MethodInfo> funcCB;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JButton setupFunctionsB;

	/**
	 * One wrapper per CustomClass method, in the combo model's order; rebuilt by
	 * updateFunctionList.
	 */
	transient MethodInfo[] methods;
	/**
	 * Argument objects shown in argEditor and handed to the bean on commit.
	 */
	CallParameter[] callArguments;
	/**
	 * Current editor panel, replaced on each argument rebuild; stays null until a function has
	 * been selected.
	 */
	CallParametersEditorPanel argEditor;

	public JavaCallCustomizer() {
		initComponents();
	}

	private void initComponents() {

		jLabel2 = new JLabel();
		funcCB = new JComboBox<>();
		jPanel1 = new JPanel();
		callParamSP = new JScrollPane();
		argEditorParentPanel = new JPanel();
		setupFunctionsB = new JButton();

		jLabel2.setText("Call Function :");

		// JComboBox fires action events for programmatic selections too, so the setSelectedIndex
		// calls below also rebuild the arguments.
		funcCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				funcCBActionPerformed(evt);
			}
		});

		jPanel1.setBorder(BorderFactory.createTitledBorder("Call Parameters"));
		argEditorParentPanel.setLayout(new BorderLayout());
		// The editor panel sits in a scroll pane so long parameter lists can scroll.
		callParamSP.setViewportView(argEditorParentPanel);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(callParamSP, GroupLayout.Alignment.TRAILING)
		);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(callParamSP, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE)
		);

		setupFunctionsB.setText("Configure Functions");
		setupFunctionsB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setupFunctionsBActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel2)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(funcCB, 0, 367, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(setupFunctionsB)
				.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel2)
				.addComponent(funcCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(setupFunctionsB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

	}

	private void funcCBActionPerformed(ActionEvent evt) {
		updateFunctionArguments();
	}

	/**
	 * Lets the user edit the shared CustomClass, then reloads the list and arguments once
	 * setVisible returns, keeping the selected function if its name still exists.
	 */
	private void setupFunctionsBActionPerformed(ActionEvent evt) {
		CustomClass customClass = ((JavaCall) bean).getCustomClass();
		CustomClassEditorDialog dialog = new CustomClassEditorDialog(SwingUtilities.getWindowAncestor(this), customClass);
		dialog.setVisible(true);
		updateFunctionList();
		updateFunctionArguments();
	}

	/**
	 * Combo item that displays the method's description, while selection matching uses its name.
	 */
	class MethodInfo {

		JavaMethod method;

		public MethodInfo(JavaMethod method) {
			this.method = method;
		}

		public JavaMethod getMethod() {
			return method;
		}

		@Override
		public String toString() {
			return method.getDescription();
		}

		public String getMethodName() {
			return method.getName();
		}
	}

	/**
	 * If no method name equals the bean's, the selection stays where the new DefaultComboBoxModel
	 * put it, which is the first item when the list is non-empty.
	 */
	protected void initializeCustomizer() {
		JavaCall call = (JavaCall) getBean();

		updateFunctionList();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getMethodName().equals(call.getMethodName())) {
				funcCB.setSelectedIndex(i);
				break;
			}
		}
		// Called directly so the editor is built even when no selection event occurred.
		updateFunctionArguments();

	}

	private void updateFunctionList() {
		try {
			// The selection is taken before setModel replaces the model and restored by method
			// name, because the MethodInfo wrappers are new each time; if the name is gone the
			// model's default selection remains.
			Object curSel = funcCB.getSelectedItem();
			JavaMethod[] javaMethods = ((JavaCall) bean).getCustomClass().getMethods();
			methods = new MethodInfo[javaMethods.length];
			for (int i = 0; i < javaMethods.length; i++) {
				methods[i] = new JavaCallCustomizer.MethodInfo(javaMethods[i]);
			}
			funcCB.setModel(new DefaultComboBoxModel<MethodInfo>(methods));
			if (curSel != null) {
				String curName = ((MethodInfo) curSel).getMethodName();
				for (int i = 0; i < methods.length; i++) {
					if (methods[i].getMethodName().equals(curName)) {
						funcCB.setSelectedIndex(i);
						break;
					}
				}
			}
		} catch (Exception ex) {

			System.err.println(ex.getMessage());
			ex.printStackTrace(System.err);
		}
	}

	private void updateFunctionArguments() {
		JavaCall call = (JavaCall) getBean();
		MethodInfo selectedMethod = (MethodInfo) funcCB.getSelectedItem();
		if (selectedMethod == null)
			return;

		CallParamInfo[] params = selectedMethod.getMethod().getCallParameters();
		ArrayList<CallParameter> argList = new ArrayList<CallParameter>();
		// For the bean's own function, each parameter reuses the bean's argument with the same
		// name or gets a fresh one. Bean arguments for parameters no longer present are dropped.
		// For example, bean arguments a and b with parameters b and c give b reused, c new and a
		// dropped. Any other function gets all fresh arguments.
		if (call.getMethodName().equals(selectedMethod.getMethodName())) {
			CallParameter[] args = call.getArguments();
			for (CallParamInfo param : params) {
				boolean foundMatch = false;
				for (CallParameter arg : args) {
					if (param.getName().equals(arg.getName())) {
						argList.add(arg);
						foundMatch = true;
						break;
					}
				}
				if (!foundMatch) {
					argList.add(new CallParameter(param));
				}
			}
		} else {
			for (CallParamInfo param : params) {
				argList.add(new CallParameter(param));
			}
		}
		callArguments = argList.toArray(new CallParameter[argList.size()]);
		// The previous editor is removed first so only one is ever in the panel.
		if (argEditor != null) {
			argEditorParentPanel.remove(argEditor);
		}
		argEditor = new CallParametersEditorPanel(params, callArguments, bean.getDesign(), bean);
		argEditorParentPanel.add(argEditor, BorderLayout.NORTH);
		// Revalidating makes the scroll pane lay out the new editor.
		callParamSP.revalidate();
	}

	/**
	 * Returns false and leaves the bean untouched when no function is selected or checkConfigured
	 * throws, after showing the message. applySettings runs before the arguments are handed over.
	 * setMethodName ignores a name the CustomClass lacks, while setArguments always applies.
	 */
	public boolean commitChanges() {
		JavaCall call = (JavaCall) getBean();
		MethodInfo selectedMethod = (MethodInfo) funcCB.getSelectedItem();
		if (selectedMethod == null) {
			JOptionPane.showMessageDialog(this, "No function is selected to call", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// verify the parameters are configured
		try {
			argEditor.checkConfigured();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// pick up any other attribute changes
		argEditor.applySettings();

		call.setMethodName(selectedMethod.getMethodName());
		call.setArguments(this.callArguments);
		return true;
	}
}
