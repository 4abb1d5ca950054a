/*
 * Serializes live variable values for subscribed threads in a binary protocol over a pair of
 * streams. Construction does the handshake: it sends ACK_DATA, then reads the client's
 * subscription list, keyed by lower-cased thread name. Each writeToStream call re-resolves the
 * subscribed variables whenever it is handed a different Design instance, writes one record per
 * requested thread that has a subscription, flushes, and then blocks until the client answers with
 * ACK_DATA, so the next batch cannot start before the previous one is acknowledged.
 */
package com.norsavia.rtengine.remote;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.runtime.LiveDataSubscriptionInfo;
import com.norsavia.design.variables.ResolvedVariable;
import com.norsavia.rtengine.livedata.StreamUtils;
import com.norsavia.utils.GriffinLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LiveDataPublisher {

	/**
	 * Single byte used both as the ready signal at the handshake and as the acknowledgement
	 * expected after every batch.
	 */
	public static final byte ACK_DATA = -0x56;

	private static final Charset UTF8 = StandardCharsets.UTF_8;

	private final InputStream inputStream;
	private final OutputStream outputStream;

	/**
	 * The design the subscriptions were last resolved against; it starts null, so the first write
	 * with any non-null design resolves them.
	 */
	private Design prevDesign;

	/**
	 * Keys are lower-cased thread names and writeToStream lower-cases its lookups too, so matching
	 * ignores case; a repeated thread name in the client's list replaces the earlier entry.
	 */
	private HashMap<String, LiveDataSubscriptionInfo> subscriptions = new HashMap<>();

	// Upper bounds on counts read from the wire
	private static final int MAX_SUBSCRIPTIONS = 100_000;
	/**
	 * Both limits are checked before any array is sized, so a corrupt count fails with an
	 * IOException instead of a huge allocation.
	 */
	private static final int MAX_VARIABLES_PER_SUBSCRIPTION = 1_000_000;
	
	public LiveDataPublisher(InputStream inStream, OutputStream outStream) throws IOException {
		this.inputStream = inStream;
		this.outputStream = outStream;
		readSubscriptions();
	}

	/**
	 * A null completedThreads means every subscription, while a non-null collection, even an empty
	 * one, limits output to those names. For example names Main and Worker with only main
	 * subscribed write a count of 1 and one record for main. Each record is the thread name, a
	 * variable count and that many tagged values.
	 */
	public void writeToStream(Design design, Collection<String> completedThreads) throws IOException {
		// Compared by reference, so a reloaded design object triggers re-resolution even if its
		// content is unchanged.
		if(prevDesign != design) {
			subscriptions.values().forEach(s -> s.resolveVariables(design));
			prevDesign = design;
		}

		Collection<String> threads = completedThreads;
		if(threads == null) {
			threads = subscriptions.keySet();
		}

		List<LiveDataSubscriptionInfo> toEmit = new ArrayList<>(threads.size());
		for(String thName : threads) {
			LiveDataSubscriptionInfo subInfo = subscriptions.get(thName.toLowerCase());
			if(subInfo != null) {
				toEmit.add(subInfo);
			}
		}

		StreamUtils.writeInt(outputStream, toEmit.size());

		for(LiveDataSubscriptionInfo subInfo : toEmit) {
			// Write the thread name first
			StreamUtils.writeString(outputStream, subInfo.getUpdateThread(), UTF8);

			// Write the variables
			ResolvedVariable[] resolvedVariables = subInfo.getResolvedVariables();
			StreamUtils.writeInt(outputStream, resolvedVariables.length);

			for(ResolvedVariable resVar : resolvedVariables) {
				writeVariable(resVar);
			}
		}

		outputStream.flush();

		// Wait for ACK
		int ack = StreamUtils.readByte(inputStream);
		// Casting the value read to byte first makes it comparable with the negative constant.
		if((byte) ack != ACK_DATA) {
			throw new IOException("Unexpected data " + ack + " received for ACK");
		}
	}


	/**
	 * Each variable is written as:
	 *   1 byte  – type tag (1-6 by variable type; 0 = unsupported / null)
	 *   N bytes – value (length varies per type)
	 */
	private void writeVariable(ResolvedVariable resVar) throws IOException {
		// Null or invalid variables take a single 0 tag byte, the same marker used for null values
		// and unsupported types, so the reader still gets one tag for every counted variable.
		if(resVar == null || !resVar.isValid()) {
			StreamUtils.writeByte(outputStream, (byte) 0);
			return;
		}

		switch(resVar.getVariableType()) {
			case 1: {
				// This value is written when the number cannot be read, so the record keeps tag 1
				// and a double value.
				double dblValue = -99999;
				// Convert Data to double
				try {
					dblValue = resVar.getNumber().getNumberValue().getDoubleValue();
				} catch(Exception ex) {
					logVarError(resVar, ex);
				}

				StreamUtils.writeByte(outputStream, (byte) 1);  // Single byte tag
				StreamUtils.writeDouble(outputStream, dblValue);
				break;
			}
			case 2: {
				String strValue = null;
				// Convert Data to String
				try {
					strValue = resVar.getString().getStringValue();
				} catch(Exception ex) {
					logVarError(resVar, ex);
				}

				// Null string is always written as 0 - interpreted as null object on the other side
				if(strValue == null) {
					StreamUtils.writeByte(outputStream, (byte) 0);
				} else {
					StreamUtils.writeByte(outputStream, (byte) 2);
					StreamUtils.writeString(outputStream, strValue, UTF8);	
				}

				break;
			}
			case 3: {
				double[] dblArray = null;

				try {
					Data[] arr = resVar.getNumberArray().getNumberArray();
					if(arr != null) {
						dblArray = new double[arr.length];
						for(int i = 0;i < arr.length;++i) {
							// Null elements become -99999 instead of stopping the whole array from
							// being sent.
							dblArray[i] = ((arr[i] != null) ? arr[i].getDoubleValue() : -99999);
						}
					}
				} catch(Exception ex) {
					logVarError(resVar, ex);
				}

				// Null array is always written as 0 - interpreted as null object on the other side
				if(dblArray == null) {
					StreamUtils.writeByte(outputStream, (byte) 0);
				} else {
					StreamUtils.writeByte(outputStream, (byte) 3);	
					StreamUtils.writeInt(outputStream, dblArray.length);	
					for (int i = 0; i < dblArray.length; i++) {
						StreamUtils.writeDouble(outputStream, dblArray[i]);	
					}
				}

				break;
			}
			case 4: {
				String[] strArray = null;

				try {
					strArray = resVar.getStringArray().getStringArray();
				} catch(Exception ex) {
					logVarError(resVar, ex);
				}

				// Null array is always written as 0 - interpreted as null object on the other side
				if(strArray == null) {
					StreamUtils.writeByte(outputStream, (byte) 0);
				} else {
					StreamUtils.writeByte(outputStream, (byte) 4);	
					StreamUtils.writeInt(outputStream, strArray.length);
					for (int i = 0; i < strArray.length; i++) {
						// Null elements are sent as empty strings so every index carries a string.
						StreamUtils.writeString(outputStream, (strArray[i] == null) ? "" : strArray[i], UTF8);
					}
				}

				break;
			}
			case 5: {
				double[][] dblMatrix = null;

				try {
					Data[][] mat = resVar.getNumberMatrix().getNumberMatrix();
					if(mat != null) {
						// The first inner array's length fixes the width of all of them; for
						// example inner arrays of lengths 3, null and 5 give a 3-by-3 result where
						// the null one is all -99999 and the longest loses its last two entries.
						int cols = mat.length;
						int rows = (cols > 0 && mat[0] != null) ? mat[0].length : 0;
						dblMatrix = new double[cols][rows];
						for(int i = 0; i < cols; ++i) {
							int rowLen = mat[i] != null ? Math.min(mat[i].length, rows) : 0;
							for(int j = 0; j < rowLen; ++j)
								dblMatrix[i][j] = (mat[i][j] != null) ? mat[i][j].getDoubleValue() : -99999;
							for(int j = rowLen; j < rows; ++j)
								dblMatrix[i][j] = -99999;
						}
					}
				} catch(Exception ex) {
					logVarError(resVar, ex);
				}

				// Null matrix is always written as 0 - interpreted as null object on the other side
				if(dblMatrix == null) {
					StreamUtils.writeByte(outputStream, (byte) 0);
				} else {
					StreamUtils.writeByte(outputStream, (byte) 5);	
					StreamUtils.writeInt(outputStream, dblMatrix.length);	
					// The second dimension is written only when the first is non-zero, so an empty
					// matrix is tag 5 followed by a single int 0.
					if (dblMatrix.length > 0) {
						int rows = dblMatrix[0].length;
						StreamUtils.writeInt(outputStream, rows);	
						for (int i = 0; i < dblMatrix.length; i++) {
							for (int j = 0; j < rows; j++) {
								StreamUtils.writeDouble(outputStream, dblMatrix[i][j]);	
							}
						}
					}
				}

				break;
			}
			case 6: {
	
				String[][] strMatrix = null;

				try {
					Data[][] mat = resVar.getStringMatrix().getStringMatrix();
					if(mat != null) {
						int cols = mat.length;
						int rows = (cols > 0 && mat[0] != null) ? mat[0].length : 0;
						strMatrix = new String[cols][rows];
						for(int i = 0; i < cols; ++i) {
							// Defensive: row may be null or shorter than the first row
							int rowLen = mat[i] != null ? Math.min(mat[i].length, rows) : 0;
							for (int j = 0; j < rowLen; ++j) {
								Object val = (mat[i][j] != null) ? mat[i][j].getValue() : null;
								// Entries whose value is not a String become empty strings, the
								// same as null entries.
								strMatrix[i][j] = (val instanceof String) ? (String) val : "";
							}
							for (int j = rowLen; j < rows; ++j)
								strMatrix[i][j] = "";
						}
					}
				} catch(Exception ex) {
					logVarError(resVar, ex);
				}

				// Null matrix is always written as 0 - interpreted as null object on the other side
				if(strMatrix == null) {
					StreamUtils.writeByte(outputStream, (byte) 0);
				} else {
					StreamUtils.writeByte(outputStream, (byte) 6);	
					StreamUtils.writeInt(outputStream, strMatrix.length);
					if (strMatrix.length > 0) {
						int rows = strMatrix[0].length;
						StreamUtils.writeInt(outputStream, rows);					
						for (int i = 0; i < strMatrix.length; i++) {
							for (int j = 0; j < rows; j++) {
								StreamUtils.writeString(outputStream, (strMatrix[i][j] == null) ? "" : strMatrix[i][j], UTF8);	
							}
						}
					}
				}

				break;
			}
			default:
				// Unsupported type – write null marker
				StreamUtils.writeByte(outputStream, (byte) 0);
				break;
		}
	}

	/**
	 * Logs a conversion failure instead of swallowing it silently.
	 */
	private static void logVarError(ResolvedVariable v, Throwable ex) {
		GriffinLogger.warn(
				"LiveDataPublisher conversion failed for "
				+ (v != null ? v.getVariableName() : "<null>"), ex);
	}
	
    /**
     * Must finish before any writeToStream: it writes ACK_DATA and flushes so the peer knows to
     * send, then reads a subscription count followed by that many records. A count outside 0 to
     * MAX_SUBSCRIPTIONS aborts construction with an IOException.
     */
    private void readSubscriptions() throws IOException {
        // Send ACK to let peer know we're ready
        StreamUtils.writeByte(outputStream, ACK_DATA);
        outputStream.flush();

        subscriptions = new HashMap<>();
        int numSubscriptions = StreamUtils.readInt(inputStream);
        if (numSubscriptions < 0 || numSubscriptions > MAX_SUBSCRIPTIONS) {
            throw new IOException("Invalid subscription count on wire: " + numSubscriptions);
        }

        for(int i = 0; i < numSubscriptions; ++i) {
            LiveDataSubscriptionInfo sub = readSubscriptionInfo();
            subscriptions.put(sub.getUpdateThread().toLowerCase(), sub);
        }
    }

	/**
	 * Each record is read as the thread name string, a variable count int and then that many
	 * variable name strings.
	 */
	private LiveDataSubscriptionInfo readSubscriptionInfo() throws IOException {
        // Read thread name
        String updateThread = StreamUtils.readString(inputStream, UTF8);

        // Read number of variables
        int numVars = StreamUtils.readInt(inputStream);
        if (numVars < 0 || numVars > MAX_VARIABLES_PER_SUBSCRIPTION) {
            throw new IOException("Invalid variable count on wire for thread '"
                                  + updateThread + "': " + numVars);
        }
        String[] vars = new String[numVars];

        // Read variable names
        for(int i = 0; i < numVars; ++i) {
            vars[i] = StreamUtils.readString(inputStream, UTF8);
        }

        return new LiveDataSubscriptionInfo(updateThread, vars);
    }
}
