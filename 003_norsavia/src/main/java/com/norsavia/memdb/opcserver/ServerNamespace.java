/*
 * Publishes configured database tags as an OPC UA address space under a root folder named
 * GriffinDB, which clients reach from the standard Objects folder. The constructor registers the
 * data type dictionary and the subscription model with the namespace lifecycle, then a startup
 * task that builds the nodes, so no node exists until the namespace starts. setupNodes creates the
 * root, then calls addNodes twice, read-only tags first and read-write tags second. Both passes
 * share one folder cache, so tags with the same folder name land in the same folder. Each variable
 * gets its value through a GriffinDBValueAttributeDelegate over the MemDBServer, and the four data
 * item callbacks hand monitored items to the SubscriptionModel.
 */
package com.norsavia.memdb.opcserver;

import com.norsavia.memdb.server.MemDBServer;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.core.ValueRank;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.dtd.DataTypeDictionaryManager;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class ServerNamespace extends ManagedNamespaceWithLifecycle{

	public static final String NAMESPACE_URI = "urn:griffin:aitoolkit"; 
	public static final String GRIFFIN_ROOT_FOLDER = "GriffinDB";
	
	private final Logger logger;
	private final SubscriptionModel subscriptionModel;
	private final DataTypeDictionaryManager dictionaryManager;
	private final MemDBServer dbServer;
	private UaServerConfig config;
	
	ServerNamespace(OpcUaServer server, MemDBServer dbServer, UaServerConfig config, Logger logger) {
		super(server, NAMESPACE_URI);
		
		this.dbServer = dbServer;
		this.config = config;
		this.logger = logger;
		
		// The subscription model needs both the server and this namespace to sample item values,
		// and it must exist before any data item callback arrives.
		subscriptionModel = new SubscriptionModel(server, this);
        dictionaryManager = new DataTypeDictionaryManager(getNodeContext(), NAMESPACE_URI);
        
        getLifecycleManager().addLifecycle(dictionaryManager);
        getLifecycleManager().addLifecycle(subscriptionModel);
        // Node creation is deferred to namespace startup and registered after the two lifecycles
        // above; config is read only at that point.
        getLifecycleManager().addStartupTask(this::setupNodes);

	}
	
    private void setupNodes() {
    	try {
	    	//Creating a "GriffinDB" folder
	        NodeId rootNodeId = newNodeId(GRIFFIN_ROOT_FOLDER);
	        UaFolderNode rootNode = 
	            new UaFolderNode(
	                getNodeContext(),
	                rootNodeId,
	                newQualifiedName(GRIFFIN_ROOT_FOLDER),
	                LocalizedText.english(GRIFFIN_ROOT_FOLDER)
	            );
	
	        getNodeManager().addNode(rootNode);
	        // An inverse (false) Organizes reference from the root to ObjectsFolder means the
	        // Objects folder organizes GriffinDB. Clients browsing from Objects find it only
	        // through this link, because addNode alone just registers the node.
	        rootNode.addReference(new Reference(
	            rootNode.getNodeId(),
	            Identifiers.Organizes,
	            Identifiers.ObjectsFolder.expanded(),
	            false
	        ));
	        
	        //Add the readonly nodes
	        addNodes(rootNode, config.getReadOnlyNodes(), false);
	        //Add the readwrite nodes
	        addNodes(rootNode, config.getReadWriteNodes(), true);
    	} catch(Exception ex) {
    		logger.error("OPC UA Server: Error setting up namespace: ", ex.getMessage(), ex);
    	}
    }
	
    /**
     * Folders are keyed by folder name alone and the map is never cleared. A name creates its
     * folder once, however many tags and passes use it.
     */
    HashMap<String, UaFolderNode> folderNodes = new HashMap<String, UaFolderNode>();
    private void addNodes(UaFolderNode parentNode, GriffinNodeInfo[] nodeInfos, boolean readWrite) {
    	// A null or empty tag list adds nothing, so a config with no tags yields an empty
    	// GriffinDB folder.
    	if(nodeInfos==null || nodeInfos.length==0) return;

    	//For each node, get its folder 
    	for(GriffinNodeInfo ni : nodeInfos) {
    		try {
	    		//Check if the node folder exists already
	    		UaFolderNode folderNode = folderNodes.get(ni.getFolderName());
	    		if(folderNode==null) { //The folder doesn't exist yet.  Make it.
	    			//Create a new folder node
			        String idStr = parentNode.getNodeId().getIdentifier().toString() + "/" + ni.getFolderName();
			        folderNode = new UaFolderNode(
			        				getNodeContext(),
			        				newNodeId(idStr),
			                        newQualifiedName(ni.getFolderName()),
			                        LocalizedText.english(ni.getFolderName())
			                     );
			        // Add node to Manager
			        getNodeManager().addNode(folderNode);
			        // Add a node Organizes parent folder node
			        parentNode.addOrganizes(folderNode);
			        //Save this folder in the hash
			        folderNodes.put(ni.getFolderName(), folderNode);
	    		}
	    		
	    		//Get tag name
	    		String name = ni.getTag();
	    		// Tag "Speed" in folder "Pumps" gives "GriffinDB/Pumps/Speed", so the browse path
	    		// is mirrored in the node id.
	    		String nodeIdStr = folderNode.getNodeId().getIdentifier().toString() + "/" + name;
		    	    		      
	            NodeId typeId = GriffinNodeInfo.getTypeNodeId(ni.getOpcType());
	
	            UaVariableNode.UaVariableNodeBuilder builder = new UaVariableNode.UaVariableNodeBuilder(getNodeContext());
	            
	            builder
	                .setNodeId(newNodeId(nodeIdStr))
	                .setAccessLevel(readWrite?AccessLevel.READ_WRITE:AccessLevel.READ_ONLY)
	                .setUserAccessLevel(readWrite?AccessLevel.READ_WRITE:AccessLevel.READ_ONLY)
	                .setBrowseName(newQualifiedName(name))
	                .setDisplayName(LocalizedText.english(name))
	                .setDataType(typeId)
	                .setTypeDefinition(Identifiers.BaseDataVariableType);
	
	            if (ni.isArrayType()) {
	                builder.setValueRank(ValueRank.OneDimension.getValue());
	                // A one-dimensional value rank with dimension length 0, which OPC UA reads as
	                // an array of unspecified length.
	                builder.setArrayDimensions(new UInteger[]{Unsigned.uint(0)});
	            }
	            	            
	            UaVariableNode node = builder.build();	            
	            GriffinDBValueAttributeDelegate attrDelegate = new GriffinDBValueAttributeDelegate(dbServer, ni, false, logger);
	            
	            //Set Default Value
	            node.setValue(attrDelegate.getNodeValue());
	            node.setAttributeDelegate(attrDelegate);
	            getNodeManager().addNode(node);
	            
	            folderNode.addOrganizes(node);
    		} catch(Exception ex) {
    			// The catch is per tag, so a bad entry is logged and skipped while later tags are
    			// still added. A folder created before the failure stays in place.
    			logger.error("OPC UA Server: Error setting up node: "+ex.getMessage() , ex);
    		}
	            
    	}    	        
    }

    /**
     * Each of these callbacks only forwards to the subscription model, which handles the sampling
     * for items created by client subscriptions.
     */
    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

}
