package com.norsavia.datalinks.websocket;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.datalinks.ui.TagListBrowserDialog;

import java.io.Serializable;

import javax.swing.JFrame;

/**
 * <p>Configuration for a ScadaDeveloper WebSocket data link.</p>
 * <p>The link connects to a WebSocket server and can send a connect message
 * when connecting.  Incoming JSON messages are mapped to tags using the field
 * mappings in {@link #getMappings()}.</p>
 */
public class WebSocketLinkConfig extends AbstractDataLinkConfig implements Serializable {

    /**
     * Keep this value fixed so configurations serialized earlier can still be deserialized.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public IDataLink getLink() {
        // Each call builds a new link bound to this configuration.
        return new WebSocketLink(this);
    }

    @Override
    public IDataLinkEditor getLinkSpecificEditor() {
        // Each call builds a new editor bound to this configuration.
        return new WebSocketLinkEditor(this);
    }

    /** WebSocket server URL (e.g. "ws://localhost:8080/ws" or "wss://example.com/ws"). */
    private String serverURL = "";

    /**
     * @return The server URL to connect to, e.g. "ws://localhost:8080/ws" or "wss://example.com/ws".
     */
    public String getServerURL() {
        return serverURL;
    }

    /**
     * @param serverURL The server URL to connect to, e.g. "ws://localhost:8080/ws" or "wss://example.com/ws".
     */
    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    /** Message field mappings for incoming JSON messages. */
    private MessageFieldInfo[] mappings = new MessageFieldInfo[0];

    /**
     * @return An array of {@link MessageFieldInfo} objects that configure how incoming
     *     JSON messages are parsed into ScadaDeveloper data values.  Never null.
     */
    public MessageFieldInfo[] getMappings() {
        // A null array here, from setMappings(null) or from deserializing a stored form without
        // this field, is replaced so callers never get null.
        if (mappings == null) {
            mappings = new MessageFieldInfo[0];
        }
        return mappings;
    }

    /**
     * @param mappings An array of {@link MessageFieldInfo} objects that configure how incoming
     *     JSON messages are parsed into ScadaDeveloper data values.
     */
    public void setMappings(MessageFieldInfo[] mappings) {
        // The array is stored as given, not copied, so later changes to its elements show through
        // getMappings(); null is allowed and read back as an empty array.
        this.mappings = mappings;
    }

    /** The timeout in seconds. */
    private int timeoutSeconds = 5;

    /**
     * @return The timeout in seconds.
     */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * @param  timeoutSeconds The timeout in seconds.
     */
    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /** Ping interval in seconds. */
    private int pingIntervalSeconds = 0;

    /**
     * @return The interval between pings, in seconds.
     */
    public int getPingIntervalSeconds() {
        return pingIntervalSeconds;
    }

    /**
     * @param pingIntervalSeconds The interval between pings, in seconds.
     */
    public void setPingIntervalSeconds(int pingIntervalSeconds) {
        this.pingIntervalSeconds = pingIntervalSeconds;
    }

    /** Whether per-message deflate compression is enabled. */
    private boolean perMessageDeflate = false;

    /**
     * @return Whether per-message deflate compression is enabled.
     */
    public boolean isPerMessageDeflate() {
        return perMessageDeflate;
    }

    /**
     * @param perMessageDeflate Whether per-message deflate compression is enabled.
     */
    public void setPerMessageDeflate(boolean perMessageDeflate) {
        this.perMessageDeflate = perMessageDeflate;
    }

    /** Message to send to the server when connecting. */
    private String connectMessage = "";

    /**
     * @return The message to send when connecting.
     */
    public String getConnectMessage() {
        return connectMessage;
    }

    /**
     * @param connectMessage The message to send when connecting.
     */
    public void setConnectMessage(String connectMessage) {
        this.connectMessage = connectMessage;
    }

    @Override
    public ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo [] currentTags) {
        java.util.ArrayList<LinkTagInfo> selectionList = new java.util.ArrayList<LinkTagInfo>();
        // A null list of current tags is treated as no tags in use, so every mapping is offered.
        if (currentTags == null) { currentTags = new LinkTagInfo[0]; }

        // Offer only the mappings that are not already used as tags
        for (MessageFieldInfo mapping : getMappings()) {
            boolean found = false;
            for (LinkTagInfo currentTag : currentTags) {
                // The match is exact, case-sensitive string equality between the tag name and the
                // field path.
                if (currentTag.getLinkTagName().equals(mapping.getFieldPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                LinkTagInfo tag = new LinkTagInfo(mapping.getFieldPath());
                // The cast keeps only the low 8 bits; the supported types 0 to 3 pass through
                // unchanged.
                tag.setValueType((byte)mapping.getDataType());
                selectionList.add(tag);
            }
        }
        // The dialog receives an array built at this moment, so mappings changed afterwards do not
        // appear in it.
        return new TagListBrowserDialog(parent, selectionList.toArray(new LinkTagInfo[0]));
    }

    @Override
    public ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo [] currentTags) {
        //  Same mapping list as for reading.
        return getReadTagBrowserDialog(parent, currentTags);
    }

    /**
     * WebSocket tags are simply the message field mappings, so browsing is
     * list-and-filter over those mappings.
     */
    @Override
    public int getTagBrowseMode() {
        return 3;
    }

    public String getTagBrowseHelp() {
        return "Tags are the field paths of the message field mappings defined in this configuration (mappings: fieldPath into the JSON message, dataType). Browsing lists those mappings; the WebSocket server is not contacted.";
    }

    /**
     * Browse/search the configured message field mappings. This lists the
     * mappings (filtered) and never contacts the WebSocket server.
     */
    @Override
    public com.norsavia.datalinks.LinkBrowseNode[] browseTags(String parentPath, String filter, int limit) throws Exception {
        java.util.ArrayList<com.norsavia.datalinks.LinkBrowseNode> nodes = new java.util.ArrayList<>();

        for (MessageFieldInfo mapping : getMappings()) {
            // The limit is checked before each mapping is considered, so at most limit nodes are
            // returned.
            if (com.norsavia.datalinks.LinkBrowseNode.reachedLimit(nodes.size(), limit)) { break; }
            if (com.norsavia.datalinks.LinkBrowseNode.matches(mapping.getFieldPath(), filter)) {
                // The field path serves as both the node's name and its path, because a mapping
                // has no other identifier.
                nodes.add(com.norsavia.datalinks.LinkBrowseNode.tag(
                    mapping.getFieldPath(), mapping.getFieldPath(), (byte)mapping.getDataType(), null));
            }
        }
        return nodes.toArray(new com.norsavia.datalinks.LinkBrowseNode[0]);
    }

    /**
     * Each tag has the single data type of its associated {@link MessageFieldInfo}.
     * @return The data value types 0 to 3.
     */
    @Override
    public int[] getSupportedDataValueTypes() {
        return new int[]{0, 1, 2, 3};
    }

}
