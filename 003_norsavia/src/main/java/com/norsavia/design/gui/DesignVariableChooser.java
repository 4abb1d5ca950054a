/*
 * Builds the variable tree once, in the constructor, and shows it inside a JOptionPane. For each
 * bean other than the calling one, shownTypes picks the type codes to list, and addVariables walks
 * the bean's variables and branches for each code. Branch nodes are reused through branchNode, so
 * a branch shows once even when several types fill it, and beans with nothing to offer are
 * dropped. Every node holds a Choice, and only variable nodes carry a reference, which is what
 * getSelectedVariableString, getVariableStrings and showDialog read.
 */
package com.norsavia.design.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;

/**
 * Modal chooser of a design variable: a tree of the design's components, their branches and
 * their variables of the wanted type. Type codes: 0 any (number or string), 1 number, 2 string,
 * 3 number array, 4 string array, 5 number matrix, 6 string matrix; with allowArrays the arrays
 * of the scalar types are offered too. The calling bean's own variables are left out.
 */
public class DesignVariableChooser extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Owner of the dialog that showDialog opens.
	 */
	private final Component parent;
	private final int variableType;
	private final JTree tree;

	/** A node of the tree; reference is "Comp.Var" for a variable, null for a component or branch. */
	private static class Choice {
		final String label;
		final String reference;

		Choice(String label, String reference) {
			this.label = label;
			this.reference = reference;
		}

		public String toString() {
			return label;
		}
	}

	public DesignVariableChooser(Component parent, Design design, int variableType, GAppBean callingBean) {
		this(parent, design, variableType, false, callingBean);
	}

	public DesignVariableChooser(Component parent, Design design, int variableType, boolean allowArrays,
			GAppBean callingBean) {
		super(new BorderLayout());
		this.parent = parent;
		this.variableType = variableType;

		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Choice("Design", null));
		// The predicate drops the calling bean, so a bean is never offered its own variables.
		for (AbstractGAppBean bean : design.getBeanList(AbstractGAppBean.class, b -> b != callingBean)) {
			DefaultMutableTreeNode beanNode = new DefaultMutableTreeNode(new Choice(bean.getName(), null));
			// Each shown type adds its variables into the same bean node, so number and string
			// variables sit side by side.
			for (int type : shownTypes(variableType, allowArrays))
				addVariables(beanNode, bean, type, null);
			// A bean with no variable of any shown type would be an empty folder, so it is not
			// added.
			if (beanNode.getChildCount() > 0)
				root.add(beanNode);
		}
		tree = new JTree(new DefaultTreeModel(root));
		// The root is hidden and root handles are shown, so components appear as the top-level
		// expandable entries.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A double click on a variable chooses it.
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The panel sits inside the pane built by showDialog; outside such a pane, pane is
				// null and the click does nothing.
				JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, tree);
				// A double click on a component or branch node is ignored, because its reference
				// is null.
				if (e.getClickCount() == 2 && pane != null && getSelectedVariableString() != null)
					pane.setValue(JOptionPane.OK_OPTION);
			}
		});
		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setPreferredSize(new Dimension(320, 400));
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Example: type 0 with allowArrays gives {1, 2, 3, 4}, so numbers, strings and both array
	 * kinds are listed; type 5 gives just {5} whatever allowArrays is, as any code other than 0 to
	 * 2 is kept on its own.
	 */
	private static int[] shownTypes(int variableType, boolean allowArrays) {
		switch (variableType) {
		case 0:
			return allowArrays ? new int[] { 1, 2, 3, 4 } : new int[] { 1, 2 };
		case 1:
			return allowArrays ? new int[] { 1, 3 } : new int[] { 1 };
		case 2:
			return allowArrays ? new int[] { 2, 4 } : new int[] { 2 };
		default:
			return new int[] { variableType };
		}
	}

	private static String[] variableNames(AbstractGAppBean bean, int type, String path) {
		switch (type) {
		case 1:
			return bean.getNumberVariableNames(path);
		case 2:
			return bean.getStringVariableNames(path);
		case 3:
			return bean.getNumberArrayVariableNames(path);
		case 4:
			return bean.getStringArrayVariableNames(path);
		case 5:
			return bean.getNumberMatrixVariableNames(path);
		// Any code other than 1 to 5 lands here; type 0 never reaches this method because
		// shownTypes always expands it into scalar codes first.
		default:
			return bean.getStringMatrixVariableNames(path);
		}
	}

	/** Number types browse the number branches, string types the string branches. */
	private static String[] branchNames(AbstractGAppBean bean, int type, String path) {
		return type == 2 || type == 4 || type == 6 ? bean.getStringVariableBranchNames(path)
				: bean.getNumberVariableBranchNames(path);
	}

	/**
	 * Adds under node the variables of that type at path, then its branches; branches without
	 * variables are left out.
	 */
	private static void addVariables(DefaultMutableTreeNode node, AbstractGAppBean bean, int type, String path) {
		String[] names = variableNames(bean, type, path);
		if (names != null) {
			for (String name : names) {
				// local is the variable's path inside the bean: path "a.b" and name "x" give
				// "a.b.x", and the reference becomes "Comp.a.b.x".
				String local = path == null ? name : path + "." + name;
				node.add(new DefaultMutableTreeNode(
						new Choice(name + " (" + DesignVariable.TYPE_NAMES[type] + ")", bean.getName() + "." + local)));
			}
		}
		String[] branches = branchNames(bean, type, path);
		if (branches == null)
			return;
		for (String branch : branches) {
			DefaultMutableTreeNode branchNode = branchNode(node, branch);
			// Recursing with the joined path walks nested branches depth first.
			addVariables(branchNode, bean, type, path == null ? branch : path + "." + branch);
			// branchNode may return a node an earlier type already filled, so the node is removed
			// only when nothing at all is under it.
			if (branchNode.getChildCount() == 0)
				node.remove(branchNode);
		}
	}

	/** The branch child of that name, added if the node has none yet (number and string trees share it). */
	private static DefaultMutableTreeNode branchNode(DefaultMutableTreeNode node, String branch) {
		for (Enumeration<?> children = node.children(); children.hasMoreElements();) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
			Choice choice = (Choice) child.getUserObject();
			// Only nodes without a reference match, so a variable that shares a branch's name is
			// never taken for that branch.
			if (choice.reference == null && choice.label.equals(branch))
				return child;
		}
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(new Choice(branch, null));
		node.add(child);
		return child;
	}

	/** The "Comp.Var" references the tree offers, in tree order. */
	List<String> getVariableStrings() {
		List<String> references = new ArrayList<>();
		// Preorder follows the tree top-down, so references come out in the order shown; the
		// hidden root, component and branch nodes are skipped by their null reference.
		Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
		while (nodes.hasMoreElements()) {
			Choice choice = (Choice) ((DefaultMutableTreeNode) nodes.nextElement()).getUserObject();
			if (choice.reference != null)
				references.add(choice.reference);
		}
		return references;
	}

	/**
	 * Shows the chooser and waits.
	 * @return JOptionPane.OK_OPTION when a variable was chosen, otherwise JOptionPane.CANCEL_OPTION
	 */
	public int showDialog() {
		// Type 0 has no single type name, so the title stays generic.
		String title = variableType == 0 ? "Select Variable"
				: "Select " + DesignVariable.TYPE_NAMES[variableType] + " Variable";
		int result = JOptionPane.showConfirmDialog(parent, this, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// OK with nothing or only a component or branch selected still returns cancel, so after
		// OK_OPTION getSelectedVariableString returns a reference.
		return result == JOptionPane.OK_OPTION && getSelectedVariableString() != null ? JOptionPane.OK_OPTION
				: JOptionPane.CANCEL_OPTION;
	}

	/**
	 * @return the chosen variable as "Comp.Var", or null when no variable is selected
	 */
	public String getSelectedVariableString() {
		TreePath path = tree.getSelectionPath();
		if (path == null)
			return null;
		// A selected component or branch node yields null here, since only variable nodes carry a
		// reference.
		return ((Choice) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).reference;
	}
}
