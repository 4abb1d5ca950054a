/*
 * Reads and writes OPC DA items through the OpenScada library and converts values to and from Data
 * records. initLink must be called first: it stores the config and logger, then blocks and retries
 * once a second until a connection succeeds or the wait is interrupted. A single lazily created
 * Server is shared by reads and writes. Reads and writes each use their own group and keep Items
 * cached by tag name, so only new names are sent to the server. closeLink disconnects and resets
 * the server, the groups and the caches, so the next read or write reconnects and adds its items
 * again.
 */
package com.norsavia.datalinks.opc;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ReadTagsFailedException;
import com.norsavia.datalinks.WriteTagsFailedException;
import com.norsavia.utils.DoubleMath;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.AddFailedException;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.WriteRequest;

/**
 * OPCLink is a class that uses the OpenScada OPC Interface to read and write from OPC servers.
 */
public class OpenScadaOPCLink implements IOPCLinkImpl
{
    private static final String READ_GROUP_NAME = "ReadGroup";
    private static final String WRITE_GROUP_NAME = "WriteGroup";
    private OPCLinkConfig config;
    private Logger logger;


    public OpenScadaOPCLink() { }

    @Override
    public void initLink(OPCLinkConfig config, Logger logger)
    {
            this.config = config;
            this.logger = logger;

            // Keep trying to connect until the OPC server becomes available.
            boolean opcServerAvailable = false;
            while (!opcServerAvailable)
            {
                try {
                    getConnectedServer();
                    opcServerAvailable = true;
                } catch(Exception ex) {
                    logger.warn("OPC Server not available yet. Waiting for a second.", ex);
                }

                // If we were unable to connect to the OPC server,
                // then give the server a second and try to connect again.
                if (!opcServerAvailable)
                {
                    try {
                        Thread.sleep(1000);
                    } catch(Exception ex) {
                        // Stop retrying if the wait is interrupted.
                        break;
                    }
                }
            }
    }

    /**
     * Set only after connect succeeds, so a failed connect leaves it null and the next call tries
     * again; closeLink resets it to null.
     */
    private Server connectedServer = null;
    
    /**
     * Synchronized on this, like closeLink, so the null check and the assignment do not interleave
     * with a close.
     */
    private synchronized Server getConnectedServer() throws Exception
    {
        OPCLinkConfig opcConfig = config;
        
        if (connectedServer == null)
        {
            ConnectionInformation ci = new ConnectionInformation();
            ci.setHost(opcConfig.getServerHostName());
            ci.setUser(opcConfig.getUsername());
            ci.setPassword(opcConfig.getPassword());
            ci.setDomain(opcConfig.getDomain());
            ci.setClsid(opcConfig.getClassID());
            ci.setProgId(opcConfig.getProgramID());
            
            Server tmpServer = new Server(ci, null);
            tmpServer.connect();
            connectedServer = tmpServer;
        }
        
        return connectedServer;
    }
    
    /**
     * Read-side Item cache keyed by link tag name; it holds only the names the server accepted.
     */
    private final HashMap<String, Item> readItems = new HashMap<String, Item>();
    private Group readGroup = null;
    @Override
    public Data[] opcRead(LinkTagInfo[] tags) throws Exception
    {
        return batchRead(tags);
    }
    
    private Data[] batchRead(LinkTagInfo[] tags) throws Exception
    {
        // The connection is made before the empty check, so even an empty request needs a
        // reachable server before it returns an empty array.
        Server server = getConnectedServer();

        if (tags.length == 0)
            return new Data[0];

        Date now = new Date();

        // The read group is created once per connection and reused; closeLink sets it back to
        // null.
        if (readGroup == null) 
        {
            readGroup = server.addGroup(READ_GROUP_NAME);
            readGroup.setActive(true);
        }

        // Only names not yet cached are sent to addItems. Names that failed before are never
        // cached, so they are retried and logged again on every call.
        ArrayList<String> tagsToAddToGroup = new ArrayList<String>();
        for(LinkTagInfo tag : tags)
        {
                if (!readItems.containsKey(tag.getLinkTagName()))
                        tagsToAddToGroup.add(tag.getLinkTagName());
        }
        if (tagsToAddToGroup.size() > 0)
        {
            Map<String, Item> addedItems = null;
            try{
                addedItems = readGroup.addItems(tagsToAddToGroup.toArray(new String[tagsToAddToGroup.size()]));
            } catch(AddFailedException failEx) {
                // On a partial failure, the exception carries the items that were added; those are
                // kept, and each missing name is logged.
                addedItems = failEx.getItems();
                for (String tagName : tagsToAddToGroup)
                    if (!addedItems.containsKey(tagName)) logger.error("Invalid read tag: " + tagName);
            } catch (JIException ex) {
                // Any other DCOM failure while adding items aborts the whole read.
                throw new ReadTagsFailedException("No tags were read");
            }
            for (String tagName : addedItems.keySet())
            {
                Item opcItem = addedItems.get(tagName);
                opcItem.setActive(true);
                readItems.put(tagName, opcItem);
            }
        }

        // This checks the whole cache; the following check covers whether any tag in this request
        // is cached.
        if (readItems.size() < 1)
            throw new ReadTagsFailedException("No tags were read");
        
        ArrayList<Item> itemsToRead = new ArrayList<Item>();
        for(LinkTagInfo tag : tags)
        {
                if (readItems.containsKey(tag.getLinkTagName()))
                        itemsToRead.add(readItems.get(tag.getLinkTagName()));
        }

        if (itemsToRead.size() < 1)
            throw new ReadTagsFailedException("No tags were read");
        
        // One group read covers every cached item in this request.
        Map<Item, ItemState> readVal = readGroup.read(false, itemsToRead.toArray(new Item[itemsToRead.size()]));

        // The result is index-aligned with tags. A tag that is not cached or has no state gets 0.0
        // with status 2, and every entry uses the timestamp taken before the read. For example,
        // tags [A, B] with B rejected give retval[0] from A's state and retval[1] = (now, 0.0, 2).
        Data[] retval = new Data[tags.length];
        for (int i = 0 ; i < tags.length ; ++i) {
            if (readItems.containsKey(tags[i].getLinkTagName()))
            {
                Item opcItem = readItems.get(tags[i].getLinkTagName());
                if (readVal.containsKey(opcItem))
                {
                    retval[i] = itemStateToData(now, readVal.get(opcItem));
                }
                else retval[i] = new Data(now.getTime(), 0.0, 2);
            }
            else
                retval[i] = new Data(now.getTime(), 0.0, 2);
        }

        return retval;
    }

    /**
     * Write-side cache, kept apart from readItems because each Item is added through its own
     * group.
     */
    private final HashMap<String, Item> writeItems = new HashMap<String, Item>();
    private Group writeGroup = null;

    @Override
    public HashMap<String, Data> opcWrite(LinkTagInfo[] tags, Data[] values) throws Exception
    {
        return batchWrite(tags, values);
    }

    private HashMap<String, Data> batchWrite(LinkTagInfo[] tags, Data[] values) throws Exception
    {
        // Maps each tag name to the value the server reported as written with result 0.
        HashMap<String, Data> successWrites = new HashMap<String, Data>();

        Server server = getConnectedServer();

        if (writeGroup == null)
        {
            writeGroup = server.addGroup(WRITE_GROUP_NAME);
            writeGroup.setActive(true);
        }

        // As in batchRead, only uncached names are added, and names the server rejects are retried
        // on every call.
        ArrayList<String> tagsToAddToGroup = new ArrayList<String>();
        for(LinkTagInfo tag : tags)
        {
                if (!writeItems.containsKey(tag.getLinkTagName()))
                        tagsToAddToGroup.add(tag.getLinkTagName());
        }

        if (tagsToAddToGroup.size() > 0)
        {
			Map<String, Item> addedItems = null;
			try {
				addedItems = writeGroup.addItems(tagsToAddToGroup.toArray(new String[tagsToAddToGroup.size()]));
			} catch(AddFailedException failEx) {
				addedItems = failEx.getItems();
	             for (String tagName : tagsToAddToGroup)
	                    if (!addedItems.containsKey(tagName)) logger.error("Invalid write tag: " + tagName);
			} catch (JIException ex) {
				throw new WriteTagsFailedException("No tags were available to write");
			}
	        for (String tagName : addedItems.keySet())
	        {
	                Item opcItem = addedItems.get(tagName);
	                opcItem.setActive(true);
	                writeItems.put(tagName, opcItem);
	        }
		}
        
        if (writeItems.size() < 1)
        	throw new WriteTagsFailedException("No tags were available to write");
        
        // values must be index-aligned with tags, because values[i] is read for each cached
        // tags[i]; each accepted value is sent as a double JIVariant.
        ArrayList<WriteRequest> writeRequests = new ArrayList<WriteRequest>();
        for(int i = 0 ; i < tags.length ; ++i)
        {
            if (writeItems.containsKey(tags[i].getLinkTagName()))
            {
            	// Only write if the status says good; bad quality and NaN values are skipped.
            	if (values[i].isBad() || DoubleMath.IsBad(values[i].getDoubleValue()))
            	{
            		logger.warn("Skipping write to DCS Tag " + tags[i].getLinkTagName() + ": Bad Quality Status");
            	}
            	else
            	{
            		writeRequests.add(new WriteRequest(writeItems.get(tags[i].getLinkTagName()), new JIVariant(values[i].getDoubleValue()) ));
            	}
            }
        }
        
        // Thrown when no cached tag had a usable value, even if some tags were cached.
        if (writeRequests.size() < 1)
        	throw new WriteTagsFailedException("No tags were available to write");
        
        // Maps each written Item to its result code. Tags skipped above are absent from it, so
        // they are neither logged as errors nor returned.
        Map<Item, Integer> writeResult = writeGroup.write(writeRequests.toArray(new WriteRequest[writeRequests.size()]));

        // Lets verify all tags were written flagging errors
        for(int i = 0 ; i < tags.length ; ++i)
        {
            if (writeItems.containsKey(tags[i].getLinkTagName()))
            {
                if (writeResult.containsKey(writeItems.get(tags[i].getLinkTagName())))
                {
                	Item opcItem = writeItems.get(tags[i].getLinkTagName());
                    int result = writeResult.get(opcItem);
                    // A result of 0 counts as success; any other code is logged with the tag name,
                    // and that value is left out of the returned map.
                    if (result != 0)
                    	logger.error("Error "+result+" writing to " + tags[i].getLinkTagName());
                    else
                    	successWrites.put(tags[i].getLinkTagName(), values[i]);
                }
            }
        }
        
        return successWrites;
    }


    @Override
    public synchronized void closeLink()
    {	
            // Disconnect and dispose errors are each ignored so that the reset below always
            // happens; the groups and items belong to the old connection and must be created again
            // on the next call.
            if (connectedServer != null)
            {
                    try { connectedServer.disconnect(); } catch (Exception e) { }
                    try { connectedServer.dispose(); } catch (Exception e) { }
            }

            readItems.clear();
            writeItems.clear();
            writeGroup = null;
            readGroup = null;
            connectedServer = null;
    }
	
	/**
	 * Status starts from the quality word: if bits 0x80 and 0x40 are both set it is 0, if only
	 * 0x40 is set it is 1, and otherwise it is 2 (quality 0xC0 gives 0, 0x40 gives 1, 0x80 gives
	 * 2). The variant type then decides how val is read, and empty, null, error and unlisted types
	 * force status 2 with val 0.
	 */
	private Data itemStateToData(java.util.Date time, ItemState state) throws JIException
	{
		int status = 2;
		double val = 0;
		
		JIVariant variant = state.getValue();
		int stat = state.getQuality().shortValue();
		
		if ((stat & 0xC0) == 0xC0)
			status = 0;
		else if ((stat & 0x40) == 0x40)
			status = 1;
	
		switch(variant.getType()) {
			case JIVariant.VT_EMPTY:
			case JIVariant.VT_NULL: status = 2; break;
	
			// Dates become milliseconds since the epoch through Date.getTime.
			case JIVariant.VT_DATE: val = variant.getObjectAsDate().getTime(); break;
	
			case JIVariant.VT_DECIMAL:
			case JIVariant.VT_R8:   val = variant.getObjectAsDouble(); break;
	
			case JIVariant.VT_I2:    val = variant.getObjectAsShort(); break;
	
			case JIVariant.VT_INT:
			case JIVariant.VT_I4:  val = variant.getObjectAsInt(); break;
	
			case JIVariant.VT_UI1:
			case JIVariant.VT_UI2:
			case JIVariant.VT_UINT:
			// Unsigned types are read as the Number wrapped by the variant and widened to double.
			case JIVariant.VT_UI4: val = variant.getObjectAsUnsigned().getValue().doubleValue(); break;
	
			case JIVariant.VT_R4:  val = variant.getObjectAsFloat(); break;
	
			case JIVariant.VT_I8:  val = variant.getObjectAsLong(); break;
	
			case JIVariant.VT_CY: {
				JICurrency currency = (JICurrency)variant.getObject();
				// Currency is whole units plus ten-thousandths, so 12 units and 3456 fractional
				// units give 12.3456.
				val = currency.getUnits() + currency.getFractionalUnits() / 10000.0;
				break;
			}
	
			case JIVariant.VT_BOOL: val = (variant.getObjectAsBoolean() ? 1.0 : 0.0); break;
	
			case JIVariant.VT_BSTR: val = variant.getObjectAsString2().hashCode(); break; // could not convert to numeric type, return HashCode
	
			case JIVariant.VT_ERROR: // Currently not implemented
				status = 2;
				break;
				
			case JIVariant.VT_I1:
				// The char is widened to its numeric code.
				val = variant.getObjectAsChar();
				break;

			default:
				status = 2;
				break;
		}
		
		// The caller's timestamp is stored, not a time taken from the item state.
		return new Data(time.getTime(), val, status);
	}
}
