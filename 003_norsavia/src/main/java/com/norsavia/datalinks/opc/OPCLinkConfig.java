/*
 * Holds the DCOM connection settings of an OPC DA link and builds the objects that use them.
 * getLink makes an OPCLink and getLinkSpecificEditor an OPCLinkEditor, both over this same object,
 * so values committed in the editor are what the next link connects with. The getters normalize:
 * null strings read as "", and a blank CLSID or ProgID reads as null, which validate and
 * browseTags rely on. browseTags opens its own short-lived server connection on each call, apart
 * from any running link.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.Branch;
import org.openscada.opc.lib.da.browser.Leaf;
import org.openscada.opc.lib.da.browser.TreeBrowser;

/**
 * Configuration of an OPC DA link: the server's host, the Windows domain, user and password of
 * the DCOM connection, and the server's CLSID or ProgID (the CLSID is used when both are given).
 * Tags are OPC item IDs; values are numbers.
 */
public class OPCLinkConfig extends AbstractDataLinkConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Setters accept null; the getters turn null into "", so callers never see null here.
	 */
	private String serverHostName = "";
	private String domain = "";
	private String username = "";
	/**
	 * The annotation makes JSON serialization store this value encrypted (see LinkJson).
	 */
	@GriffinSecret
	private String password = "";
	private String classID = "";
	private String programID = "";

	@Override
	public IDataLink getLink()
	{
		return new OPCLink(this);
	}

	@Override
	public IDataLinkEditor getLinkSpecificEditor()
	{
		return new OPCLinkEditor(this);
	}

	public String getServerHostName()
	{
		return serverHostName == null ? "" : serverHostName;
	}

	public void setServerHostName(String serverHostName)
	{
		this.serverHostName = serverHostName;
	}

	public String getDomain()
	{
		return domain == null ? "" : domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getUsername()
	{
		return username == null ? "" : username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password == null ? "" : password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Null when none is set, so the connection falls back to the ProgID.
	 */
	public String getClassID()
	{
		// Trimmed, so "  " yields null and " X " yields "X".
		return classID == null || classID.trim().isEmpty() ? null : classID.trim();
	}

	public void setClassID(String classID)
	{
		this.classID = classID;
	}

	/** Null when none is set. */
	public String getProgramID()
	{
		return programID == null || programID.trim().isEmpty() ? null : programID.trim();
	}

	public void setProgramID(String programID)
	{
		this.programID = programID;
	}

	@Override
	public void validate() throws Exception
	{
		super.validate();
		if (getServerHostName().trim().isEmpty())
			throw new Exception("No OPC server host configured.");
		// Because of the getters' blank-to-null rule, an ID made only of spaces counts as missing.
		if (getClassID() == null && getProgramID() == null)
			throw new Exception("Neither a CLSID nor a ProgID of the OPC server configured.");
	}

	@Override
	public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags)
	{
		// A null current selection is passed on as an empty array.
		return new OPCLinkTagTreeBrowserDialog(parent, this, currentTags == null ? new LinkTagInfo[0] : currentTags);
	}

	@Override
	public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags)
	{
		// Writable tags are picked with the same dialog and the same server tree as readable ones.
		return getReadTagBrowserDialog(parent, currentTags);
	}

	/**
	 * A tree browsed on the server.
	 */
	@Override
	public int getTagBrowseMode()
	{
		return 1;
	}

	@Override
	public String getTagBrowseHelp()
	{
		return "Tags are the item IDs of the OPC DA server. Browsing connects to the server and walks its address space: a branch's path is its branch names joined by '/', a tag's path is its item ID.";
	}

	/**
	 * The branches and items under parentPath (branch names joined by '/'; empty for the top),
	 * browsed on the server. A server without a tree browser lists all its item IDs at the top.
	 */
	@Override
	public LinkBrowseNode[] browseTags(String parentPath, String filter, int limit) throws Exception
	{
		// A blank CLSID or ProgID is passed as null, leaving the library to use whichever one is
		// set.
		ConnectionInformation ci = new ConnectionInformation();
		ci.setHost(getServerHostName());
		ci.setDomain(getDomain());
		ci.setUser(getUsername());
		ci.setPassword(getPassword());
		ci.setClsid(getClassID());
		ci.setProgId(getProgramID());
		Server server = new Server(ci, null);
		ArrayList<LinkBrowseNode> nodes = new ArrayList<LinkBrowseNode>();
		// A null path means the top, the same as "".
		String parent = parentPath == null ? "" : parentPath.trim();
		try {
			server.connect();
			TreeBrowser browser = server.getTreeBrowser();
			// Without a tree browser, items are listed only at the top; any deeper path returns an
			// empty array.
			if (browser == null) {
				if (parent.isEmpty())
					for (String itemId : server.getFlatBrowser().browse())
						if (!LinkBrowseNode.reachedLimit(nodes.size(), limit) && LinkBrowseNode.matches(itemId, filter))
							nodes.add(LinkBrowseNode.tag(itemId, itemId, (byte) 0, null));
				return nodes.toArray(new LinkBrowseNode[0]);
			}
			Branch branch = browser.browseBranches();
			// Walks down from the root one name at a time, filling each branch's children before
			// searching them. For "A/B", A is found under the root and filled, then B is found
			// under A and filled.
			for (String name : parent.isEmpty() ? new String[0] : parent.split("/")) {
				Branch next = null;
				// If several children share the name, the last one wins.
				for (Branch child : branch.getBranches())
					if (child.getName().equals(name))
						next = child;
				if (next == null)
					throw new Exception("No branch " + parent + " on the OPC server");
				browser.fillBranches(next);
				branch = next;
			}
			// Leaves are fetched only for the final branch, not for the branches passed on the
			// way.
			browser.fillLeaves(branch);
			// Branches are listed before leaves, and the limit counts both together. A branch's
			// path is the parent path plus "/" plus its name, so it can be passed back as
			// parentPath.
			for (Branch child : branch.getBranches())
				if (!LinkBrowseNode.reachedLimit(nodes.size(), limit) && LinkBrowseNode.matches(child.getName(), filter))
					nodes.add(new LinkBrowseNode(child.getName(), parent.isEmpty() ? child.getName() : parent + "/" + child.getName(),
							true, false, (byte) 0, null, null));
			// A leaf's path is its full item ID, which is the tag name the link uses.
			for (Leaf leaf : branch.getLeaves())
				if (!LinkBrowseNode.reachedLimit(nodes.size(), limit) && LinkBrowseNode.matches(leaf.getName(), filter))
					nodes.add(LinkBrowseNode.tag(leaf.getName(), leaf.getItemId(), (byte) 0, leaf.getItemId()));
			return nodes.toArray(new LinkBrowseNode[0]);
		} finally {
			server.disconnect();
			server.dispose();
		}
	}
}
