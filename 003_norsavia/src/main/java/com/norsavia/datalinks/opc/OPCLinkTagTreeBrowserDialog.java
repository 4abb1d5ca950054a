/*
 * Shows a modal dialog that connects to the OPC server described by an OPCLinkConfig, lists its
 * namespace as a tree, and lets the user move leaf item IDs into a "Selected Tags" list. The
 * constructor builds the Swing form, then setupTree connects and loads the first level. Deeper
 * branches load lazily: treeWillExpand calls OPCBranchNode.expand, which uses the shared
 * opcBrowser. Leaves whose IDs match an existing tag are left out of the tree. showDialog blocks
 * until OK, Cancel or a window close runs close, which disconnects the server; callers then use
 * the returned status and getSelectedTags.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.jinterop.dcom.common.JIException;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.Branch;
import org.openscada.opc.lib.da.browser.Leaf;
import org.openscada.opc.lib.da.browser.TreeBrowser;

public class OPCLinkTagTreeBrowserDialog extends JDialog implements ITagBrowser, TreeWillExpandListener
{
	/**
	 * Result of showDialog: OK sets 1, Cancel sets 2, and closing the window keeps whatever is
	 * already stored, which starts as 2.
	 */
	int returnStatus = 2;
	OPCLinkConfig config;
	/**
	 * Tags already configured, whose names hide matching leaves; must be non-null because
	 * isExistingTag reads its length.
	 */
	LinkTagInfo[] existingTags;
	DefaultListModel selectedListModel;
	/**
	 * Created before connect is tried, so close still calls disconnect and dispose on it even
	 * after a failed connect.
	 */
	Server opcServer;
	/**
	 * Shared with every OPCBranchNode for lazy loading; if connect or getTreeBrowser fails it
	 * stays null, but then no branch nodes are created to use it.
	 */
	TreeBrowser opcBrowser;

	public OPCLinkTagTreeBrowserDialog(Frame parent, OPCLinkConfig config, LinkTagInfo[] existingTags)
	{
		super(parent, true);
		// initComponents must run first because it creates tagsTree and selectedJList, and config
		// must be stored before setupTree reads it.
		initComponents();
		this.config = config;
		this.existingTags = existingTags;
		setupTree();
		selectedListModel = new DefaultListModel();
		selectedJList.setModel(selectedListModel);
		// Registered after setupTree, so the root expansion done inside setupTree does not reach
		// this listener; the root is not a branch node in any case.
		tagsTree.addTreeWillExpandListener(this);
	}

	private void setupTree()
	{
		ConnectionInformation ci = new ConnectionInformation();
		ci.setHost(config.getServerHostName());
		ci.setDomain(config.getDomain());
		ci.setUser(config.getUsername());
		ci.setPassword(config.getPassword());
		ci.setClsid(config.getClassID());
		ci.setProgId(config.getProgramID());

		// Building the Server before connect keeps opcServer non-null, so the JIException handler
		// can still ask it for an error message.
		opcServer = new Server(ci, null);

		// The root shows the host name; this model replaces the placeholder "root" model that
		// initComponents installed.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(ci.getHost(), true);
		rootNode.setAllowsChildren(true);

		DefaultTreeModel treeModel = new DefaultTreeModel(rootNode)
		{
			public boolean isLeaf(Object node)
			{
				// Branch nodes always show an expand handle, even before they are filled.
				if (node instanceof OPCBranchNode)
					return false;
				return super.isLeaf(node);
			}
		};

		tagsTree.setModel(treeModel);

		try
		{
			// Only the root's direct children are fetched here; anything deeper waits until its
			// branch is expanded.
			opcServer.connect();
			opcBrowser = opcServer.getTreeBrowser();
			if (opcBrowser != null)
			{
				// Create the first level of branches and leaves:
				for(Branch branch : opcBrowser.browseBranches().getBranches())
				{
					rootNode.add(new OPCBranchNode(branch));
				}

				for(Leaf leaf: opcBrowser.browseLeaves().getLeaves())
				{
					// Leaves whose item ID matches an existing tag, ignoring case, are skipped;
					// branches are never filtered.
					if (!isExistingTag(leaf.getItemId()))
						rootNode.add(new OPCLeafNode(leaf));
				}


			}

			// Row 0 is the root, and expanding it shows the first level; a connect failure jumps
			// to the catch blocks first and leaves the root collapsed.
			tagsTree.expandRow(0);
		}
		catch(JIException e)
		{
			e.printStackTrace(System.err);
			// The code is printed as eight hex digits followed by the server's text for it, e.g.
			// code 5 gives "00000005: " and then that text.
			String msg = String.format("%08X: %s", e.getErrorCode(), opcServer.getErrorMessage(e.getErrorCode()));
			JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.err);
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Adds an item ID to the right-hand list unless an equal string is already there; unlike
	 * isExistingTag this check is case-sensitive.
	 */
	void addToSelection(String tag)
	{
		if (!selectedListModel.contains(tag))
			selectedListModel.addElement(tag);
	}

	/**
	 * Linear scan over existingTags comparing link tag names without regard to case, so "tag.a"
	 * matches an existing "TAG.A".
	 */
	boolean isExistingTag(String tagId)
	{
		for (int i = 0 ; i < existingTags.length ; ++i)
			if (existingTags[i].getLinkTagName().equalsIgnoreCase(tagId))
			       return true;
		return false;
	}

	@Override
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
	{
		// Only OPCBranchNode entries load children; the root and leaves pass through. Loading runs
		// before the tree shows the children, so the real nodes replace the placeholder in time.
		Object nodeObj = event.getPath().getLastPathComponent();
		if (nodeObj instanceof OPCBranchNode)
		{
			try {
				((OPCBranchNode)nodeObj).expand();
			} catch(Exception ex) {
				ex.printStackTrace(System.err);
				JOptionPane.showMessageDialog(this, "Error browsing OPC Server: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
	{

	}

	/**
	 * Tree node for an OPC branch that fetches its children from the server the first time it is
	 * expanded.
	 */
	class OPCBranchNode extends DefaultMutableTreeNode
	{
		Branch branch;
		/**
		 * Set before the fetch, so the node never reloads; if the fetch throws, the node keeps
		 * whatever children were added before the failure, and later expansions do not retry.
		 */
		boolean expanded = false;

		public OPCBranchNode(Branch branch)
		{
			super(branch, true);
			this.branch = branch;
			// Having a dummy node here is needed so that the tree displays the folder nodes with an expand handle, even though they don't yet have children.
			this.add(new DefaultMutableTreeNode("Loading..."));
		}

		@Override
		public String toString()
		{
			return branch.getName();
		}

		public void expand() throws Exception
		{
			if (expanded)
				return;

			expanded = true;

			// Remove dummy node:
			removeAllChildren();

			// fillBranches and fillLeaves fill the Branch object in place; the loops then read the
			// children back from it.
			opcBrowser.fillBranches(branch);

			for(Branch br : branch.getBranches())
			{
				add(new OPCBranchNode(br));
			}

			opcBrowser.fillLeaves(branch);
			for(Leaf lf : branch.getLeaves())
			{
				// The same existing-tag filter as the first level, applied to leaves only.
				if (!isExistingTag(lf.getItemId()))
					this.add(new OPCLeafNode(lf));
			}
		}
	}

	/**
	 * Leaf node labelled with its item ID; addButtonActionPerformed reads its leaf field to add
	 * selections.
	 */
	class OPCLeafNode extends DefaultMutableTreeNode
	{
		Leaf leaf;

		public OPCLeafNode(Leaf leaf)
		{
			super(leaf, false);
			this.leaf = leaf;
		}

		@Override
		public String toString()
		{
			return leaf.getItemId();
		}


	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jPanel1 = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		jPanel2 = new javax.swing.JPanel();
		jSplitPane1 = new javax.swing.JSplitPane();
		jPanel3 = new javax.swing.JPanel();
		jPanel5 = new javax.swing.JPanel();
		addButton = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		tagsTree = new javax.swing.JTree();
		jPanel4 = new javax.swing.JPanel();
		jPanel6 = new javax.swing.JPanel();
		removeButton = new javax.swing.JButton();
		jScrollPane2 = new javax.swing.JScrollPane();
		selectedJList = new javax.swing.JList();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Closing the window goes through close, the same as Cancel.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				close();
			}
		});
		setLocationByPlatform(true);
		setMinimumSize(new java.awt.Dimension(600, 400));

		jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		jPanel1.add(okButton);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		jPanel1.add(cancelButton);

		getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

		jPanel2.setLayout(new java.awt.BorderLayout());

		// The divider starts 300 pixels from the left, and half of any later resize goes to each
		// side.
		jSplitPane1.setDividerLocation(300);
		jSplitPane1.setResizeWeight(0.5);

		jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Available Tags"));
		jPanel3.setLayout(new java.awt.BorderLayout());

		jPanel5.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		addButton.setText("Add >>");
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});
		jPanel5.add(addButton);

		jPanel3.add(jPanel5, java.awt.BorderLayout.SOUTH);

		// Placeholder model only; the constructor's call to setupTree replaces it with the
		// server-backed model.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root");
		tagsTree.setModel(new javax.swing.tree.DefaultTreeModel(rootNode));
		jScrollPane1.setViewportView(tagsTree);

		jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

		jSplitPane1.setLeftComponent(jPanel3);

		jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Selected Tags"));
		jPanel4.setLayout(new java.awt.BorderLayout());

		jPanel6.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		removeButton.setText("<< Remove");
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeButtonActionPerformed(evt);
			}
		});
		jPanel6.add(removeButton);

		jPanel4.add(jPanel6, java.awt.BorderLayout.SOUTH);

		jScrollPane2.setViewportView(selectedJList);

		jPanel4.add(jScrollPane2, java.awt.BorderLayout.CENTER);

		jSplitPane1.setRightComponent(jPanel4);

		jPanel2.add(jSplitPane1, java.awt.BorderLayout.CENTER);

		getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
		returnStatus = 1;
		close();
	}//GEN-LAST:event_okButtonActionPerformed

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		returnStatus = 2;
		close();
	}//GEN-LAST:event_cancelButtonActionPerformed

	private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
		TreePath[] paths = tagsTree.getSelectionPaths();
		// getSelectionPaths returns null when nothing is selected, so both the null case and the
		// empty case end here. Only leaf nodes are added; a selected branch or the root is
		// ignored.
		if (paths == null || paths.length < 1) return;
		for (TreePath path : paths)
		{
			Object obj = path.getLastPathComponent();
			if (obj instanceof OPCLeafNode)
				addToSelection(((OPCLeafNode)obj).leaf.getItemId());
		}
	}//GEN-LAST:event_addButtonActionPerformed

	private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
		DefaultListModel selectedModel = (DefaultListModel)selectedJList.getModel();
		int[] selectedIndices = selectedJList.getSelectedIndices();
		// Indices are removed from highest to lowest so that each removal does not shift the
		// indices still to go; selecting rows 1 and 3 removes row 3 and then row 1.
		Arrays.sort(selectedIndices);
		for (int i = selectedIndices.length - 1 ; i >= 0 ; --i)
			selectedModel.remove(selectedIndices[i]);
	}//GEN-LAST:event_removeButtonActionPerformed

	/**
	 * Shared exit for OK, Cancel and window close. Disconnect and dispose failures are swallowed
	 * so that the dialog is always disposed, which also releases the blocking setVisible in
	 * showDialog.
	 */
	private void close()
	{
		if (opcServer != null)
		{
			try {
				opcServer.disconnect();
				opcServer.dispose();
			} catch(Exception ex) {}
		}
		dispose();
	}

        /**
         * The dialog is modal, so setVisible(true) blocks until close disposes it; the status set
         * by the button handlers is then returned.
         */
        public int showDialog()
	{
		GuiUtilities.placeItAtTheCenterOfTheScreen(this);
		this.setVisible(true);
		return returnStatus;
	}
	
	
    /**
     * Builds one LinkTagInfo per list entry, in list order, from its string. It still works after
     * the dialog is disposed because the list model is kept.
     */
    public LinkTagInfo[] getSelectedTags()
    {
            ArrayList<LinkTagInfo> selectedList = new ArrayList<LinkTagInfo>();

            DefaultListModel model = (DefaultListModel)selectedJList.getModel();
            for (int i = 0 ; i < model.size() ; ++i)
            {
                    selectedList.add(new LinkTagInfo(model.get(i).toString()));
            }
            
            return selectedList.toArray(new LinkTagInfo[selectedList.size()]);
    }

// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton addButton;
	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JPanel jPanel6;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JSplitPane jSplitPane1;
	private javax.swing.JButton okButton;
	private javax.swing.JButton removeButton;
	private javax.swing.JList selectedJList;
	private javax.swing.JTree tagsTree;
// End of variables declaration//GEN-END:variables
}
