package com.norsavia.datalinks.opc;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.LinkTagInfo;

import java.util.HashMap;

/**
 * Reads and writes the items of an OPC DA server through OpenScadaOPCLink (Utgard, DCOM). On a
 * replicated system (OPCLinkCommonSettings.isUseAlternateConfigForReplicatedSystem) it connects
 * to the server of the alternate configuration instead, and the item IDs are made from the tag
 * names by the common tag name format (OPCLinkCommonSettings.magTagName).
 */
public class OPCLink extends AbstractDataLink
{
	private final OPCLinkConfig linkConfig;
	private final IOPCLinkImpl impl = new OpenScadaOPCLink();
	private boolean useAlternate = false;

	public OPCLink(OPCLinkConfig linkConfig)
	{
		super(linkConfig);
		this.linkConfig = linkConfig;
	}

	/**
	 * Blocks until the server is connected (or the thread is interrupted). It holds no lock of this
	 * link meanwhile, so closeLink from another thread does not wait for the connection.
	 */
	@Override
	public void initLink()
	{
		OPCLinkCommonSettings settings = OPCLinkCommonSettings.getInstance();
		useAlternate = settings.isUseAlternateConfigForReplicatedSystem();
		OPCLinkConfig serverConfig = useAlternate ? settings.getAlternateConfig() : linkConfig;
		logger.info("Connecting to OPC server {} on {}", serverConfig.getProgramID() != null ? serverConfig.getProgramID()
				: serverConfig.getClassID(), serverConfig.getServerHostName());
		impl.initLink(serverConfig, logger);
	}

	/** The tags under their item IDs on the server connected. */
	private LinkTagInfo[] itemTags(LinkTagInfo[] tags)
	{
		if (!useAlternate)
			return tags;
		OPCLinkCommonSettings settings = OPCLinkCommonSettings.getInstance();
		LinkTagInfo[] items = new LinkTagInfo[tags.length];
		for (int i = 0; i < tags.length; i++) {
			items[i] = new LinkTagInfo(settings.magTagName(tags[i].getLinkTagName()), tags[i].getVariableName());
			items[i].setValueType(tags[i].getValueType());
		}
		return items;
	}

	@Override
	protected synchronized Data[] readTags(LinkTagInfo[] tags) throws Exception
	{
		return impl.opcRead(itemTags(tags));
	}

	@Override
	protected synchronized HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception
	{
		LinkTagInfo[] items = itemTags(tags);
		HashMap<String, Data> writtenItems = impl.opcWrite(items, values);
		if (items == tags)
			return writtenItems;
		HashMap<String, Data> written = new HashMap<String, Data>();
		for (int i = 0; i < tags.length; i++) {
			Data value = writtenItems.get(items[i].getLinkTagName());
			if (value != null)
				written.put(tags[i].getLinkTagName(), value);
		}
		return written;
	}

	@Override
	public synchronized void closeLink()
	{
		impl.closeLink();
		super.closeLink();
	}
}
