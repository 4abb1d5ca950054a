/*
 * Client side of a local socket protocol that controls and watches a running application,
 * identified by its path. Each one-shot request first asks the process manager for the
 * application's runtime data to find its data port. It then opens a new loopback socket, writes
 * one serialized AppCall, reads one AppCallResponse and throws if the response reports failure.
 * Two optional background threads hold long-lived sockets open, one for a realtime data stream and
 * one for a text stream of execution paths. Adding the first listener of a kind starts its thread,
 * and removing the last one or calling close() stops it. Listener lists are guarded by the
 * instance lock and copied before callbacks, so listeners always run outside the lock.
 */
package com.norsavia.rtengine.remote;

import com.norsavia.design.runtime.AppRuntimeInfo;
import com.norsavia.design.runtime.IAppExecutionPathListener;
import com.norsavia.design.runtime.IAppRealtimeDataListener;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.ThreadExecutionPath;
import com.norsavia.processmanager.client.ProcessManagerCalls;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.rtengine.livedata.AppLiveData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Each instance is bound to one application path. The live-stream fields further down are shared
 * between caller threads and the two background threads.
 */
public class AppEngineRemoteInterface implements IAppRemoteInterface,
        Closeable {

    /**
     * Every socket in this class connects to the loopback address, so only an application on the
     * same machine is reached.
     */
    public static final String APP_SERVER_HOST = "127.0.0.1";

    /**
     * Both markers belong to the execution path text stream: the server ends each batch with
     * END_OF_BATCH, and fetchExecPath answers each one with an ACK line.
     */
    public static final String END_OF_BATCH = "END_OF_BATCH";
    public static final String ACK = "ACK";

    /**
     * A common success message
     */
    public static final String SUCCESS = "SUCCESS";
    /**
     * AN common failure message
     */
    public static final String FAILURE = "FAILURE";

    /**
     * Path of the applcation
     */
    protected File appPath;

    /**
     * Process manager client that supplies the runtime data bytes for appPath; shutdownApplication
     * also uses it directly when no port is known.
     */
    ProcessManagerInterface appInterface;

    /**
     * Standard CTOR for AppEngineRemoteInterface.
     *
     * @param appPath Path to the application
     */
    public AppEngineRemoteInterface(File appPath) {
        // The fixed process name given here is the same one passed to the hard stop call in
        // shutdownApplication.
        appInterface = new ProcessManagerInterface("Griffin Application");

        this.appPath = appPath;
    }

    public File getAppPath() {
        return appPath;
    }

    /**
     * Get the port that the application server is listening on. Returns -1 if the
     * application is not running.
     */
    private int getApplicationSocketPort() {
        // Returns -1 both when the process manager has no data and on any exception, so every
        // caller treats a lookup failure as "not running".
        try {
            byte[] data = appInterface.getApplicationData(appPath);

            if ((data == null)) {
                return -1;
            }

            AppRuntimeInfo socketInfo = new AppRuntimeInfo(data);

            return (socketInfo.getDataSocket());
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);

            return (-1);
        }
    }

    /**
     * Works like getApplicationSocketPort but returns the log socket from the same runtime data;
     * nothing in this class calls it.
     */
    public int getApplicationLogSocketPort() {
        try {
            byte[] data = appInterface.getApplicationData(appPath);

            if ((data == null)) {
                return -1;
            }

            AppRuntimeInfo socketInfo = new AppRuntimeInfo(data);

            return socketInfo.getLogSocket();
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);

            return (-1);
        }
    }

    /**
     * Returns null, not -1, when there is no data or the lookup fails.
     */
    public AppRuntimeInfo getApplicationRuntimeInfo() {
        try {
            byte[] data = appInterface.getApplicationData(appPath);

            if ((data == null)) {
                return null;
            }

            return new AppRuntimeInfo(data);
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);

            return null;
        }
    }

    /**
     * If no port is known, a process-manager shutdown is done and any exception from it
     * propagates. Otherwise a graceful request is tried, and any failure on that path falls back
     * to the hard stop without being rethrown: connect, I/O, the cast, or an unsuccessful
     * response.
     */
    public void shutdownApplication() throws Exception {
        int serverPort = getApplicationSocketPort();

        // Application is not running, do a cleanup shutdown
        if (serverPort <= 0) {
            appInterface.shutdownApplication(appPath);
            return;
        }

        try {
            AppCallResponse response;

            // The request is written and flushed before the input stream is opened, because the
            // ObjectInputStream constructor blocks until the peer's stream header arrives.
            try (Socket appSocket = new Socket(APP_SERVER_HOST, serverPort);
                    ObjectOutputStream outStream = new ObjectOutputStream(appSocket.getOutputStream())) {
                // 2 = shutdown request
                AppCall shutdownCall = new AppCall(appPath.getAbsolutePath(), 2);

                outStream.writeObject(shutdownCall);
                outStream.flush();

                try (ObjectInputStream inStream = new ObjectInputStream(appSocket.getInputStream())) {
                    response = (AppCallResponse) inStream.readObject();
                }
            }

            // response is assigned only inside the try blocks, so reaching this line means the
            // reply was read successfully.
            if (!response.isSuccess()) {
                throw new Exception("Shutdown request failed: " + response.getErrorMessage());
            }
        } catch (Exception ex) {
            // We couldn't send the shutdown, shutdown via a hard call
            ProcessManagerCalls.stopApplication("Griffin Application", appPath.getAbsolutePath());
        }

    }

    /**
     * Unlike shutdown, a refresh (code 3) has no fallback: a missing port or a failed response is
     * thrown to the caller.
     */
    public void refreshApplication() throws Exception {
        int serverPort = getApplicationSocketPort();

        // Application is not running
        if (serverPort <= 0) {
            throw new Exception("Application not running");
        }

        AppCallResponse response;

        // Open the socket for execution
        try (Socket appSocket = new Socket(APP_SERVER_HOST, serverPort)) {
            try (ObjectOutputStream outStream = new ObjectOutputStream(appSocket.getOutputStream())) {

                // 3 = refresh request
                AppCall shutdownCall = new AppCall(appPath.getAbsolutePath(), 3);
                outStream.writeObject(shutdownCall);
                outStream.flush();

                try (ObjectInputStream inStream = new ObjectInputStream(appSocket.getInputStream())) {
                    response = (AppCallResponse) inStream.readObject();
                }
            }
        }

        if (!response.isSuccess()) {
            throw new Exception("Refresh application failed :" + response.getErrorMessage());
        }

    }

    /**
     * Boxes each double and tags it with type 1, index by index, so variables[i] is expected to
     * match values[i]. For example, values {1.5, 2.0} are sent as types {1, 1} and Doubles {1.5,
     * 2.0}.
     */
    public void updateApplicationVariables(String[] variables, double[] values) throws Exception {
        int serverPort = getApplicationSocketPort();

        // Application is not running
        if (serverPort <= 0) {
            throw new Exception("Application not running");
        }

        AppCallResponse response;

        // Open the socket for execution
        try (Socket appSocket = new Socket(APP_SERVER_HOST, serverPort)) {
            try (ObjectOutputStream outStream = new ObjectOutputStream(appSocket.getOutputStream())) {
                byte[] types = new byte[values.length];
                Double[] dblValues = new Double[values.length];
                for (int i = 0; i < types.length; i++) {
                    // 1 = double value type
                    types[i] = 1;
                    dblValues[i] = Double.valueOf(values[i]);
                }

                AppCall shutdownCall = new UpdateVariableValuesAppCall(appPath.getAbsolutePath(), variables,
                        types, dblValues);
                outStream.writeObject(shutdownCall);
                outStream.flush();

                try (ObjectInputStream inStream = new ObjectInputStream(appSocket.getInputStream())) {
                    response = (AppCallResponse) inStream.readObject();
                }
            }
        }

        if (!response.isSuccess()) {
            throw new Exception("Error updating variable values :" + response.getErrorMessage());
        }

    }

    /**
     * Every value is tagged with type 2, and the caller's String array is handed to the call as it
     * is.
     */
    public void updateApplicationStringVariables(String[] variables, String[] values)
            throws Exception {
        int serverPort = getApplicationSocketPort();

        // Application is not running
        if (serverPort <= 0) {
            throw new Exception("Application not running");
        }

        AppCallResponse response;

        // Open the socket for execution
        try (Socket appSocket = new Socket(APP_SERVER_HOST, serverPort)) {
            try (ObjectOutputStream outStream = new ObjectOutputStream(appSocket.getOutputStream())) {

                byte[] types = new byte[values.length];
                for (int i = 0; i < types.length; i++) {
                    // 2 = string value type
                    types[i] = 2;
                }

                AppCall shutdownCall = new UpdateVariableValuesAppCall(appPath.getAbsolutePath(), variables,
                        types, values);
                outStream.writeObject(shutdownCall);
                outStream.flush();

                try (ObjectInputStream inStream = new ObjectInputStream(appSocket.getInputStream())) {
                    response = (AppCallResponse) inStream.readObject();
                }
            }
        }

        if (!response.isSuccess()) {
            throw new Exception("Error updating variable values :" + response.getErrorMessage());
        }

    }

    /**
     * The caller's type codes and values go to the call without any check, so their lengths and
     * meaning are the caller's responsibility.
     */
    public void updateApplicationVariables(String[] variables, byte datatypes[], Object[] values)
            throws Exception {
        int serverPort = getApplicationSocketPort();

        // Application is not running
        if (serverPort <= 0) {
            throw new Exception("Application not running");
        }

        AppCallResponse response;

        // Open the socket for execution
        try (Socket appSocket = new Socket(APP_SERVER_HOST, serverPort)) {
            try (ObjectOutputStream outStream = new ObjectOutputStream(appSocket.getOutputStream())) {
                AppCall shutdownCall = new UpdateVariableValuesAppCall(appPath.getAbsolutePath(), variables,
                        datatypes, values);
                outStream.writeObject(shutdownCall);
                outStream.flush();

                try (ObjectInputStream inStream = new ObjectInputStream(appSocket.getInputStream())) {
                    response = (AppCallResponse) inStream.readObject();
                }
            }
        }

        if (!response.isSuccess()) {
            throw new Exception("Error updating variable values :" + response.getErrorMessage());
        }

    }

    /**
     * Returns responseData from a successful reply. An unsuccessful reply is thrown inside the
     * try-with-resources blocks, so the streams and socket are closed before the exception leaves
     * the method.
     */
    public Object remoteFunctionCall(String bean, String methodName, Object[] args) throws Exception {
        int serverPort = getApplicationSocketPort();

        // Application is not running
        if (serverPort <= 0) {
            throw new Exception("Application not running");
        }

        // Open the socket for execution
        try (Socket appSocket = new Socket(APP_SERVER_HOST, serverPort)) {
            try (ObjectOutputStream outStream = new ObjectOutputStream(appSocket.getOutputStream())) {

                RemoteFunctionCall shutdownCall = new RemoteFunctionCall(appPath.getAbsolutePath(),
                        bean, methodName, args);
                outStream.writeObject(shutdownCall);
                outStream.flush();

                try (ObjectInputStream inStream = new ObjectInputStream(appSocket.getInputStream())) {
                    AppCallResponse response = (AppCallResponse) inStream.readObject();

                    if (!response.isSuccess()) {
                        throw new Exception("Error calling remote function :" + response.getErrorMessage());
                    }

                    return response.responseData;
                }
            }
        }
    }

    /**
     * Calls close() when the object is finalized and ignores its exceptions, so both live threads
     * are asked to stop.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (Exception ex) {
            ;
        }
        super.finalize();
    }

    /**
     * Each stop method returns at once if its stop flag is already set, so a second close() does
     * nothing more. A later listener registration resets the flag and starts a new thread.
     */
    @Override
    public void close() {
        // Stop the data listener thread
        stopLiveDataThread();
        // Stop the execution path thread
        stopLiveExecPathThread();
    }

    Thread liveDataThread = null;
    /**
     * Read by liveThreadMethod at the top of every pass and after an interrupt, to decide whether
     * the data thread should exit.
     */
    boolean stopLiveData = false;

    /**
     * A thread that is already alive is reused. The flag is cleared before start so that the new
     * thread does not exit on its first check.
     */
    private synchronized void startLiveDataThread() {
        if ((liveDataThread != null) && liveDataThread.isAlive()) {
            return;
        }

        // 5 = realtime data stream request
        liveDataThread = new Thread(() -> {
            liveThreadMethod(5);
        });
        stopLiveData = false;
        liveDataThread.start();
    }

    /**
     * An interrupt does not end a blocked socket read, so the live socket is also closed. The read
     * then fails, and the worker loop reaches its flag check and returns.
     */
    private synchronized void stopLiveDataThread() {
        if (stopLiveData) {
            return;
        }

        stopLiveData = true;
        if (liveDataThread != null) {
            try {
                liveDataThread.interrupt();
            } catch (Exception ex) {
                ;
            }
        }
        if (liveDataSocket != null) {
            try {
                liveDataSocket.close();
            } catch (Exception ex) {
                ;
            }
            liveDataSocket = null;
        }
    }

    Thread liveExecPathThread = null;
    boolean stopLiveExecPath = false;

    /**
     * Works like startLiveDataThread, but the thread sends command 6 and uses its own flag.
     */
    private synchronized void startLiveExecPathThread() {
        if ((liveExecPathThread != null) && liveExecPathThread.isAlive()) {
            return;
        }

        // 6 = execution path stream request
        liveExecPathThread = new Thread(() -> {
            liveThreadMethod(6);
        });
        stopLiveExecPath = false;
        liveExecPathThread.start();
    }

    /**
     * Works like stopLiveDataThread: it sets the flag, interrupts the thread and closes
     * liveExecSocket so a blocked readLine fails.
     */
    private synchronized void stopLiveExecPathThread() {
        if (stopLiveExecPath) {
            return;
        }

        stopLiveExecPath = true;
        if (liveExecPathThread != null) {
            try {
                liveExecPathThread.interrupt();
            } catch (Exception ex) {
                ;
            }
        }

        if (liveExecSocket != null) {
            // close the socket to force the thread to close
            try {
                liveExecSocket.close();
            } catch (Exception ex) {
                ;
            }
            liveExecSocket = null;
        }
    }

    /**
     * The worker thread stores these sockets so the stop methods can close them from another
     * thread.
     */
    Socket liveDataSocket = null;
    Socket liveExecSocket = null;

    /**
     * Loops until its stop flag is set. Each pass looks up the port, sleeping 2 s while the
     * application is absent, then connects and sends the stream command. It hands the socket to a
     * reader that blocks until the stream fails or ends, then closes everything and notifies
     * listeners that the connection closed.
     */
    private void liveThreadMethod(int command) {
        int serverPort = -1;
        while (true) {
            // Command 5 checks the realtime data flag, and any other command checks the execution
            // path flag.
            if ((command == 5) ? stopLiveData : stopLiveExecPath) {
                return;
            }
            try {
                if (serverPort < 0) {
                    serverPort = getApplicationSocketPort();

                    if (serverPort < 0) {
                        // When no port is found, the loop polls every 2 seconds. The continue
                        // skips notifyConnectionClose, so listeners are not told about each failed
                        // lookup.
                        Thread.sleep(2000L);
                        // We have no server, just sit and wait for one to start
                        continue;
                    }
                }

                Socket socket = null;
                ObjectOutputStream outStream = null;
                try {
                    socket = new Socket(APP_SERVER_HOST, serverPort);
                    outStream = new ObjectOutputStream(socket.getOutputStream());

                    // Request for the live stream
                    AppCall appCall = new AppCall(appPath.getAbsolutePath(), command);
                    outStream.writeObject(appCall);
                    outStream.flush();
                    // reset() clears the object stream's handle table after the request. The same
                    // raw output stream is then passed to the reader, which replies on it.
                    outStream.reset();

                    if (command == 5) {
                        // The socket is published before the blocking reader starts, so
                        // stopLiveDataThread can close it and unblock the read.
                        liveDataSocket = socket;
                        fetchLiveDataStream(socket.getInputStream(), socket.getOutputStream());
                    } else if (command == 6) {
                        liveExecSocket = socket;
                        fetchExecPath(socket.getInputStream(), socket.getOutputStream());
                    }

                } catch (SocketException sockEx) { // Socket exceptions are OK

                    // We'll close the sucker so the application is cleaned up
                    serverPort = -1;
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);

                    // We'll close the sucker so the application is cleaned up
                    serverPort = -1;
                } finally {
                    // The port is always cleared, so each reconnect reads the runtime data again
                    // and picks up the new port of a restarted application.
                    serverPort = -1;
                    try {
                        if (outStream != null) {
                            outStream.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt without the matching stop flag is not an exit: control falls
                // through to the notification and the loop tries again.
                if ((command == 5) && stopLiveData) {
                    liveDataThread = null;
                    return;
                } else if ((command == 6) && stopLiveExecPath) {
                    liveExecPathThread = null;
                    return;
                }
            } catch (Exception ex) {
                // Other failures, such as errors from the port lookup, are printed. The thread
                // then waits 1 s before the next pass so it does not spin.
                ex.printStackTrace(System.err);
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex2) {
                    ;
                }
            }

            // Just passed out, notify we closed everything
            notifyConnectionClose(command);
        }

    }

    /**
     * Never returns normally: it ends only when readFromStream throws, for example after the
     * socket is closed by stopLiveDataThread. After each read, listeners are called with this
     * object so they can read appLiveData through getAppLiveData.
     */
    private void fetchLiveDataStream(InputStream inStream, OutputStream outStream)
            throws Exception {
        appLiveData.setIOStream(inStream, outStream);


        // Stupid, run forever until someone stops us.
        while (true) {
            appLiveData.readFromStream();

            // Got data, lets check
            notifyRealtimeListeners();
        }

    }

    /**
     * Reads a text protocol made of entries. Each entry is a thread-name line, one opening line
     * that is skipped whatever it contains, one connected-thread name per line, and a "}" line.
     * For example, "A", "x", "B", "C", "}", "END_OF_BATCH" gives one path A connected to {B, C},
     * sends ACK and notifies listeners.
     */
    private void fetchExecPath(InputStream inStream, OutputStream outStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outStream));

        String line;

        ArrayList<ThreadExecutionPath> executionPath = new ArrayList<>();

        // The loop ends when the stream reaches end of input. A closed socket instead makes
        // readLine throw, and that exception goes up to liveThreadMethod.
        while ((line = br.readLine()) != null) {
            //Stop when we get a null
            // Check to see if we got an end of line
            if (line.equals(END_OF_BATCH)) {
                // The ACK is sent before listeners run, so the server is not held up by slow
                // callbacks.
                bw.write(ACK);
                bw.newLine();
                bw.flush();

                // We can assume we have the order that we need
                ThreadExecutionPath[] newExecPath
                        = executionPath.toArray(new ThreadExecutionPath[executionPath.size()]);
                // Notify listeners, clear the execution path, and keep receiving
                notifyApplicationExecutionPathListeners(newExecPath);
                // Clearing the list here is safe because toArray already gave listeners their own
                // array.
                executionPath.clear();
            } else {
                // We got a string, it better be a thread, or else it's an error
                String threadName = line.trim();
                // A set is used, so duplicate connection names collapse into one and the order in
                // which they arrived is lost.
                HashSet<String> connectingThreads = new HashSet<>();

                // Skip the line that opens the connection list
                line = br.readLine();

                // If the stream ends in the middle of an entry, the loop exits and the partly read
                // batch is dropped without notice.
                if (line == null) {
                    // I don't think you nulled me!
                    break;
                }

                // Receive the connections
                while (true) {

                    String connectedThread = br.readLine();
                    // If the stream ends inside a connection list, the entry is still added. The
                    // next outer readLine returns null, and that batch is never delivered because
                    // no END_OF_BATCH arrives.
                    if (connectedThread == null) {
                        break;
                    }

                    // End of the connection list
                    if (connectedThread.trim().equals("}")) {
                        break;
                    }
                    // Stash it and ask for the next
                    connectingThreads.add(connectedThread.trim());
                }

                ThreadExecutionPath path = new ThreadExecutionPath(threadName, connectingThreads);
                executionPath.add(path);
            }
        }

    }

    /**
     * One shared live data object is reused across reconnects; fetchLiveDataStream binds it to
     * each new socket's streams.
     */
    final AppLiveData appLiveData = new AppLiveData();

    @Override
    public AppLiveData getAppLiveData() {
        return appLiveData;
    }

    private final ArrayList<IAppRealtimeDataListener> realtimeDataListeners
            = new ArrayList<>();

    /**
     * A listener that is already registered is not added again. The thread start runs on every
     * call but does nothing while a live thread exists.
     */
    public void addAppRealtimeDataListener(IAppRealtimeDataListener appRealtimeDataListener) {
        synchronized (this) {
            if (!realtimeDataListeners.contains(appRealtimeDataListener)) {
                realtimeDataListeners.add(appRealtimeDataListener);
            }
            startLiveDataThread();
        }
    }

    /**
     * Removing the last listener stops the thread and closes its socket. Removing a listener that
     * was never added still stops the thread if the list is empty.
     */
    public void removeAppRealtimeDataListener(IAppRealtimeDataListener appRealtimeDataListener) {
        synchronized (this) {
            realtimeDataListeners.remove(appRealtimeDataListener);
            if (realtimeDataListeners.isEmpty()) {
                stopLiveDataThread();
            }
        }
    }

    /**
     * The list is copied under the lock, so listeners may add or remove listeners during a
     * callback without a concurrent modification. The callbacks run on the live data thread.
     */
    private void notifyRealtimeListeners() {
        // Realtime data received
        ArrayList<IAppRealtimeDataListener> notifyList;

        synchronized (this) {
            notifyList = new ArrayList<>(this.realtimeDataListeners);
        }

        notifyList.stream().forEach((listener) -> {
            listener.realtimeDataReceived(this.appPath, this);
        });
    }

    private final ArrayList<IAppExecutionPathListener> execPathListeners
            = new ArrayList<>();

    public void addAppExecutionPathListener(IAppExecutionPathListener appExecutionPathListener) {
        synchronized (this) {
            if (!execPathListeners.contains(appExecutionPathListener)) {
                execPathListeners.add(appExecutionPathListener);
            }
            startLiveExecPathThread();
        }
    }

    public void removeAppExecutionPathListener(IAppExecutionPathListener appExecutionPathListener) {
        synchronized (this) {
            execPathListeners.remove(appExecutionPathListener);
            if (execPathListeners.isEmpty()) {
                stopLiveExecPathThread();
            }
        }
    }

    /**
     * Every listener gets the same array. Like the realtime callbacks, these run on the execution
     * path thread.
     */
    private void notifyApplicationExecutionPathListeners(ThreadExecutionPath[] paths) {
        // Execution paths received
        ArrayList<IAppExecutionPathListener> notifyList;

        synchronized (this) {
            notifyList = new ArrayList<>(this.execPathListeners);
        }

        notifyList.stream().forEach((listener) -> {
            listener.appExecPathReceived(appPath, paths);
        });
    }

    /**
     * The command chooses which listener list is told that its stream ended.
     */
    private void notifyConnectionClose(int command) {
        if (command == 5) {
            ArrayList<IAppRealtimeDataListener> notifyList;

            synchronized (this) {
                notifyList = new ArrayList<>(this.realtimeDataListeners);
            }

            notifyList.stream().forEach((listener) -> {
                listener.realtimeDataConnectionClosed();
            });
        } else if (command == 6) {
            ArrayList<IAppExecutionPathListener> notifyList;

            synchronized (this) {
                notifyList = new ArrayList<>(this.execPathListeners);
            }

            notifyList.stream().forEach((listener) -> {
                listener.appExecPathConnectionClosed();
            });

        }
    }

}
