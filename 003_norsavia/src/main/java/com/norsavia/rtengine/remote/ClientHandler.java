/*
 * Serves one remote client connection on its own thread. It reads a single call object through a
 * deserialization filter, drops the call if its app path differs (ignoring case) from the
 * engine's, and dispatches on the call type. One-shot calls write one response object and end.
 * Streaming calls loop until stop() sets the volatile flag, and on each pass they collect the
 * thread names that other threads passed in through threadsCompleted into the shared set. The
 * closed flag is set in a finally block, so it becomes true however run() ends.
 */
package com.norsavia.rtengine.remote;

import com.norsavia.design.runtime.ThreadExecutionPath;
import com.norsavia.rtengine.GAppEngine;
import com.norsavia.rtengine.GAppEngineControlThread;
import com.norsavia.rtengine.livedata.AppLiveData;
import com.norsavia.rtengine.livedata.StreamUtils;
import com.norsavia.utils.collections.BlockingSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class ClientHandler implements Runnable {

	/**
	 * The subscribe loop passes this to clearSet as a wait limit. When clearSet returns false, the
	 * loop publishes with no thread names, so a quiet engine still sends one publish about every
	 * 15 seconds.
	 */
	private static final long HEARTBEAT_INTERVAL_MS = 15_000L;
	/** The classes a call may hold: the calls, their names and values, and function arguments. */
	static final String CALL_FILTER = "maxdepth=8;com.norsavia.rtengine.remote.*;com.norsavia.common.Data;java.lang.*;!*";

	GAppEngineControlThread controlThread;

	GAppEngine engine;
	Logger logger;

	Socket clientSocket;
	Thread thread;

	/**
	 * Set from another thread and read by the streaming loops, hence volatile. The loops check it
	 * only between passes, so a loop blocked on a write or on reading the ACK line ends only after
	 * that call returns or fails.
	 */
	volatile boolean stop = false;

    public ClientHandler(
    		GAppEngine engine,
    		GAppEngineControlThread controlThread, 
    		Socket clientSocket, Logger logger) {
        this.engine = engine;
        this.controlThread = controlThread;
        this.clientSocket = clientSocket;
        this.logger = logger;
    }

    public void start() {
    	// Cleared before the thread starts, so the streaming loops run even if stop() was called
    	// earlier.
    	stop = false;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
    	stop = true;
    }

    /**
     * Filled by threadsCompleted callers and emptied by the streaming loop of this handler. Each
     * pass passes a local set to clearSet, sends what it then holds, and clears it.
     */
    BlockingSet<String> completedThreadsSet = new BlockingSet<>();

    /**
     * Failures are logged and not rethrown, so the thread reporting completions is never
     * interrupted by this handler.
     */
    public void threadsCompleted(Collection<String> threadNames) {
    	try {
    		completedThreadsSet.addAll(threadNames);
    	} catch(Exception ex) {
    		logger.error("Error storing thread name in update list. ", ex);
    	}
    }

    volatile boolean closed = false;
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void run() {
        try {
            // Set up a socket for the communication
            try(ObjectInputStream reader = new ObjectInputStream(clientSocket.getInputStream())) {
            	// The filter must be installed before readObject. Under it, maxdepth=8 caps
            	// nesting, the listed package, class and java.lang classes are accepted, and the
            	// trailing !* rejects any other class. A rejected class makes readObject throw,
            	// and the generic catch logs it and closes the socket.
            	reader.setObjectInputFilter(ObjectInputFilter.Config.createFilter(CALL_FILTER));
            	AppCall call = (AppCall) reader.readObject();
            	// For example, "/apps/Plant" matches "/APPS/plant". On a mismatch no response is
            	// written, and returning here still closes the reader and sets closed in finally.
            	if(!call.getAppPath().equalsIgnoreCase(engine.getAppPath())) {
            		// Client has passed the wrong app. path. Ignore this request.
            		clientSocket.close();
            		return;
            	}
            	// Types 10 and 11 receive the call itself because their handlers cast it to a
            	// subclass to read its payload. The other handlers need nothing from it.
            	switch(call.getCallType()) {
		            case 1:
			        	processCheckStatusCall();
		            	break;
		            case 3:
			        	processReloadDesignCall();
		            	break;
		            case 2:
			        	processShutdownCall();
		            	break;
		            case 5:
		            	processStreamLiveDataCall();
		            	break;
		            case 6:
		            	processStreamExecPathCall();
		            	break;
		            case 4:
		            	processSubscribeToLiveData();
		            	break;
		            case 10:
		            	processUpdateVariableValuesCall(call);
		            	break;
		            case 11:
		            	processRemoteFunctionCall(call);
		            	break;
		            default:
		            	// Any other type gets an error response instead of a silent close, so the
		            	// client is not left waiting.
		            	try(ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
		            		writer.writeObject(new AppCallResponse("Unknown request"));
		            		writer.flush();
		            	}
            	}
            }
            clientSocket.close();
        } catch (SocketException sex) {
        	// A SocketException is treated as the client going away, so it is not logged.
        	try {clientSocket.close();} catch(IOException e1) {}
        	
        } catch(Exception ex) {
        	logger.error(ex.getMessage(), ex);        	
        	// Get rid of client
        	try {
	        	clientSocket.close();
	        	clientSocket = null;
        	} catch(IOException ioex) {
        		logger.error(ioex.getMessage(), ioex);
        	}
        } finally {
        	closed = true;
        }
    }

	private void processShutdownCall() throws IOException {
    	// The confirmation is written and the stream closed before engine.shutdown(), so the
    	// client has its answer before the engine stops.
    	try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
    		writer.writeObject(new AppCallResponse(true));
    		writer.flush();
    	}
    	engine.shutdown();
    	clientSocket.close();
	}

	private void processCheckStatusCall() throws IOException {
    	try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
    		writer.writeObject(new AppCallResponse(true));
    		writer.flush();
    	}
	}

    private void processReloadDesignCall() throws IOException {
    	try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
	    	try {
	    		engine.reloadDesign();
	    		writer.writeObject(new AppCallResponse(true));
	    	} catch(Exception ex) {
	    		logger.error("Error refreshing application", ex);
	    		// The exception message goes back to the client, so a failed reload is visible
	    		// remotely as well as in the log.
	    		writer.writeObject(new AppCallResponse("Failed refreshing application. " + ex.getMessage()));
	    	}

	    	writer.flush();
    	}
    }

    private void processStreamLiveDataCall() throws IOException, InterruptedException {
    	OutputStream out = new BufferedOutputStream(clientSocket.getOutputStream());
    	InputStream in = new BufferedInputStream(clientSocket.getInputStream());
	    try {
	    	AppLiveData data = new AppLiveData(engine, in, out);

	    	HashSet<String> threadNames = new HashSet<>();
        	// Bytes the client has already sent are cleared before streaming begins.
        	StreamUtils.clearInput(in);

	        while(!stop) {
	        	completedThreadsSet.clearSet(threadNames);

	        	data.writeToStream(threadNames);
	        	// Cleared after each write so the same names are not reported again on the next
	        	// pass.
	        	threadNames.clear();
	        }

	    } finally {
	    	try{out.close();} catch(IOException e){}	    	
	    }
    }

    private void processSubscribeToLiveData() throws IOException, InterruptedException {
    	OutputStream out = new BufferedOutputStream(clientSocket.getOutputStream());
    	InputStream in = new BufferedInputStream(clientSocket.getInputStream());
	    try {
	    	Set<String> threadNames = new HashSet<>();
        	StreamUtils.clearInput(in);

	    	LiveDataPublisher publisher = new LiveDataPublisher(in, out);

	    	// Publishes once with null thread names before waiting for any completions.
	    	publisher.writeToStream(engine.getDesign(), null);

	        while(!stop) {
	        	boolean haveData = completedThreadsSet.clearSet(threadNames, HEARTBEAT_INTERVAL_MS);
	        	// Timed out: publish with no threads
	        	if (!haveData) {
	        		// On timeout, the set is made empty so the publish below acts as a heartbeat.
	        		threadNames.clear();
	        	}
	        	publisher.writeToStream(engine.getDesign(), threadNames);
	        	threadNames.clear();
	        }

	    } finally {
	    	try{out.close();} catch(IOException e){}	    	
	    }
    }

    /**
     * Text protocol, one batch per pass: for each path, the thread name, a "{" line, one line per
     * connection, and a "}" line, then END_OF_BATCH. The client must answer with the line ACK, or
     * the loop throws. A client sending "NAK" ends the stream.
     */
    private void processStreamExecPathCall() throws IOException, InterruptedException {
    	OutputStream out = clientSocket.getOutputStream();
    	InputStream in = clientSocket.getInputStream();
    	StreamUtils.clearInput(in);
    	
    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
    	BufferedReader reader = new BufferedReader(new InputStreamReader(in));

    	// Epoch start, so the first batch includes every path.
    	Date lastReadTime = new Date(0);

    	HashSet<String> threadNames = new HashSet<>();

    	// Paired with executionPathClientDisconnected in the finally block, so the engine is told
    	// of the disconnect even when the loop throws.
    	engine.executionPathClientConnected();

    	try {
	        while(!stop) {
	        	completedThreadsSet.clearSet(threadNames);

	        	// Captured before fetching paths, so a path that executes while the batch is being
	        	// written falls into the next batch. Because before() is strict, a path timed
	        	// exactly at readTime is sent again next pass.
	        	Date readTime = new Date();

	        	ThreadExecutionPath[] paths = engine.getExecutionPaths();
	        	for(ThreadExecutionPath path : paths) {
	        		// Check if date is after the last read time
	        		if(path.getExectionTime().before(lastReadTime)) {
	        			// Ignore
	        			continue;
	        		}

	        		writer.write(path.getThreadName());
	        		writer.newLine();
	        		writer.write("{");
	        		writer.newLine();

	        		for(String connection : path.getExecutionPath()) {
	        			writer.write(connection);
	        			writer.newLine();
	        		}

	        		writer.write("}");
	        		writer.newLine();
	        	}

	        	writer.write("END_OF_BATCH");
	        	writer.newLine();

	        	writer.flush();

	        	// Wait for client to confirm
	        	String ack = reader.readLine();
	        	if(ack == null || !ack.equals("ACK")) {
	        		throw new IOException("Unknown response received for ACK");
	        	}

	        	// Reset the last read time to this time
	        	lastReadTime = readTime;

	        	threadNames.clear();
	        }
	    } finally {
	    	engine.executionPathClientDisconnected();
	    }
    }

    private void processUpdateVariableValuesCall(AppCall call) throws IOException {
    	// If the object is not this subclass, the ClassCastException happens outside the inner
    	// try, so no response is written. The run() catch logs it and closes the socket.
    	UpdateVariableValuesAppCall updateCall = (UpdateVariableValuesAppCall)call;

    	try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
        	try {
	    		// The three arrays are indexed in parallel by the length of the names array. If
	    		// types or values are shorter, the out-of-range index is caught and an error
	    		// response is sent, but updates already applied stay applied.
	    		int len = updateCall.variableNames.length;
	    		for(int i = 0;i < len;++i) {
	    			engine.remoteVariableUpdates(updateCall.variableNames[i], updateCall.variableTypes[i], updateCall.variableValues[i]);
	    		}
	    		writer.writeObject(new AppCallResponse(true));
        	} catch(Exception ex) {
        		logger.error("Error updating variable values", ex);
        		writer.writeObject(new AppCallResponse("Failed updating variable values. " + ex.getMessage()));
        	}

        	writer.flush();
    	}
    }

    private void processRemoteFunctionCall(AppCall call) throws IOException {
    	RemoteFunctionCall funcCall = (RemoteFunctionCall)call;

    	try (ObjectOutputStream writer = new ObjectOutputStream(clientSocket.getOutputStream())) {
        	try {
	    		// The returned value travels back as response data, so the client gets the
	    		// function's result in the same response object that reports success.
	    		Object retval = engine.remoteFunctionCall(funcCall.getBeanName(), funcCall.getFunctionName(), funcCall.getFunctionArguments());
	    		AppCallResponse response = new AppCallResponse(true);
	    		response.setResponseData(retval);
	    		writer.writeObject(response);
        	} catch(Exception ex) {
        		logger.error("Error performing remote function call", ex);
        		writer.writeObject(new AppCallResponse("Failed making function call: " + ex.getMessage()));
        	}

        	writer.flush();
    	}
    }

}
