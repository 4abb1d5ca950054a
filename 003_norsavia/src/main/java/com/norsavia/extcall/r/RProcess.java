/*
 * Runs an external R process and exchanges JSON messages with it over its standard streams. start
 * launches the command in the platform runtime directory, wraps stdin and stdout, and hands stderr
 * to a StreamLogger whose lines getErrorLines returns. sendMessage frames each JSON object between
 * marker lines on stdin; readMessage scans stdout, logging lines outside a frame and parsing the
 * text inside one. start must run first, because the streams stay null until then.
 */
package com.norsavia.extcall.r;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.StreamLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RProcess implements Closeable {
	
		/**
		 * Markers are compared after trimming, so stray spaces around them on the R side still
		 * match.
		 */
		private static final String START_OF_MESSAGE = "__START__";
		
		private static final String END_OF_MESSAGE = "__END__";
		
        BufferedWriter inputWriter;
        BufferedReader outputReader;
        StreamLogger errorLogger;
		
		Process process;
    	boolean closeProcess;
		
    	final String[] command;
        final Logger errorLog;
        final Logger outputLog;
        
        public RProcess(String[] command, Logger errorLog, Logger outputLog){
        	this.command = command;
        	this.errorLog = errorLog;
        	this.outputLog = outputLog;
        }
        
        public void start() throws Exception {
            final ProcessBuilder builder = new ProcessBuilder(this.command);
            builder.directory(PlatformSettings.GetRuntimeDirectory());
            builder.environment().put("GRIFFIN_HOME", PlatformSettings.GetHomeDirectory().getAbsolutePath());
            builder.environment().put("GRIFFIN_RUNTIME_DIR", PlatformSettings.GetRuntimeDirectory().getAbsolutePath());
            process = builder.start();
        	
    		inputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            
            // Launch up the error stream logger...
            errorLogger = new StreamLogger(process.getErrorStream(), errorLog);
            errorLogger.start();
        }
        
        public String[] getErrorLines(){
        	if (errorLogger!=null){
        		return errorLogger.getLines();
        	}
        	// return an empty array
        	return new String[0];
        }
        
        @Override
    	protected void finalize() throws Throwable {
        	// Fallback cleanup that sends no EXIT command; each close error is swallowed so the
        	// process is still destroyed.
        	closeProcess = true;
        	if (errorLogger!=null){
        		try{
        			errorLogger.close();
        		} catch(Exception e){
        			// ignore
        		}
        	}
        	if (inputWriter!=null){
        		try {
					inputWriter.close();
				} catch (Exception e) {
					// ignore
				} 
        		inputWriter = null;
        	}
        	if (outputReader!=null){
        		try {
					outputReader.close();
				} catch (Exception e) {
					// ignore
				} 
        		outputReader = null;
        	}
        	if (process!=null && process.isAlive()){
        		process.destroy();
        	}
			super.finalize();
		}

		@Override
		public void close() throws IOException {
        	closeProcess = true;
        	JSONObject msg = new JSONObject();
        	msg.put("command", "EXIT");
        	try{
        		// A failed send, such as on a pipe already closed, is ignored so shutdown still
        		// reaches destroy.
        		sendMessage(msg);
        	} catch(Exception e){
        		// Ignore
        	}
        	if (errorLogger!=null){
        		errorLogger.close();
        	}
        	if (process!=null){
        		// Gives the process one second to exit after EXIT, restoring the interrupt flag if
        		// the wait is interrupted.
        		try { process.waitFor(1, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        		// destroy also closes the process's streams
        		process.destroy();
        	}
		}
		
		public void sendMessage(JSONObject jsonMessage) throws IOException{
			// The leading newline makes the start marker begin its own line.
			inputWriter.newLine();
			inputWriter.write(START_OF_MESSAGE);
			inputWriter.newLine();
			inputWriter.write(jsonMessage.toString());
			inputWriter.newLine();
			inputWriter.write(END_OF_MESSAGE);
			inputWriter.newLine();
			// Without the flush the message could sit in the buffer while readMessage blocks
			// waiting for a reply.
			inputWriter.flush();
		}
		
		public JSONObject readMessage() throws Exception {
			StringBuilder msg = new StringBuilder();
			boolean inMessage = false;
			String line;
			// readLine blocks until the process writes a line or closes stdout.
			while ((line=outputReader.readLine())!=null){
				if (!inMessage){
					if (line.trim().equals(START_OF_MESSAGE))
					{
						inMessage = true;
					} else if (outputLog!=null) {
						outputLog.info(line);
					}
				} else {
					if (line.trim().equals(START_OF_MESSAGE)){
						// A new start marker discards what was collected so far
						msg.setLength(0);
					} else if (line.trim().equals(END_OF_MESSAGE)){
						break;
					} else {
						// Newlines are kept so multi-line JSON still parses.
						msg.append(line).append("\n");
					}
				}
			}
			// For stdout "loading", "__START__", "{"a":1}", "__END__", "loading" is logged and
			// {"a":1} returned; if stdout ends before an end marker, the collected text is parsed
			// anyway.
			if (inMessage){
				return new JSONObject(msg.toString());
			} else {
				throw new Exception("No message received from the R runtime");
			}
		}
}
