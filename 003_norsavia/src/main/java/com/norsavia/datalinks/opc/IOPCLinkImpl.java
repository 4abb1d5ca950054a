package com.norsavia.datalinks.opc;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkTagInfo;

import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * A client of an OPC DA server, as used by OPCLink. Tag names are OPC item IDs.
 */
public interface IOPCLinkImpl
{
	/**
	 * Connects to the server of config; blocks, retrying once a second, until connected or
	 * interrupted.
	 */
	void initLink(OPCLinkConfig config, Logger logger);

	/** One value per tag, in the order of tags. */
	Data[] opcRead(LinkTagInfo[] tags) throws Exception;

	/** The values written, keyed by item ID. */
	HashMap<String, Data> opcWrite(LinkTagInfo[] tags, Data[] values) throws Exception;

	/** Drops the connection; the next read or write connects again. */
	void closeLink();
}
