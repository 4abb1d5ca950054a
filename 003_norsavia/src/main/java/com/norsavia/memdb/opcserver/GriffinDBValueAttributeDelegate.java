/*
 * Connects one OPC UA variable node's Value attribute to a tag in the in-memory database. The
 * server's getValue and setValue calls go through getNodeValue and setNodeValue. Both look up the
 * tag's TagValue lazily, through the tag group named in nodeInfo, and cache it in tagValue for
 * later calls. Reads turn the tag's Data into a Milo DataValue chosen by the node's OPC UA type
 * code and array flag. Writes run the reverse conversion, picked by the runtime class of the
 * incoming value. A failed lookup makes a read return BAD, while a write then goes through
 * server.writeValues instead.
 */
package com.norsavia.memdb.opcserver;

import com.norsavia.common.Data;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.memdb.server.TagGroup;
import com.norsavia.memdb.server.TagValue;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.InvalidArgumentException;

import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.core.nodes.VariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.delegates.AttributeDelegate;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class GriffinDBValueAttributeDelegate implements AttributeDelegate {
    
    /**
     * Source of tag groups for the lookup, and target of writeValues when no TagValue has been
     * found.
     */
    MemDBServer server;
    /**
     * Supplies the tag group and tag names, the OPC UA type code and the array flag that select
     * every conversion below.
     */
    GriffinNodeInfo nodeInfo;
    /**
     * Cached TagValue: null until a lookup succeeds, then kept for the delegate's lifetime and
     * never looked up again.
     */
    TagValue tagValue = null;
    /**
     * Passed unchanged as the second argument of server.getTagGroup on each lookup.
     */
    boolean createTag;
    
    /**
     * Receives the error logged for each failed write.
     */
    Logger logger;
    
    /**
     * Does no lookup itself; the tag is first resolved on the first read or write.
     */
    public GriffinDBValueAttributeDelegate(MemDBServer server, GriffinNodeInfo nodeInfo, boolean createTag, Logger logger) {
        this.server = server;
        this.nodeInfo = nodeInfo;
        this.createTag = createTag;
        this.logger = logger;
    }

    /**
     * Leaves tagValue unchanged when the group lookup returns null, so every caller tests tagValue
     * again afterwards.
     */
    private void resolveTagValue() {
        TagGroup tagGrp = server.getTagGroup(nodeInfo.getTagGroup(), createTag);
        if (tagGrp != null) {
            // The group's answer is stored as is, null included, so a missing tag inside an
            // existing group also leaves the cache empty.
            tagValue = tagGrp.getTagValue(nodeInfo.getTag());
        } 
    }
    
    /**
     * Called for every read; a lookup that fails is retried on each later read until it yields a
     * TagValue.
     */
    public DataValue getNodeValue() {
        if (tagValue == null) resolveTagValue();
        // A read with no tag carries only a BAD status and no value.
        if (tagValue == null) return new DataValue (StatusCode.BAD);

        // The node's array flag, not the shape of the stored Data, decides which converter runs;
        // the array converter also wraps a scalar into a one-element array.
        if (nodeInfo.isArrayType()) {
            return createArrayDataValue(tagValue.getValue());
        } else
            return createDataValue(tagValue.getValue());
    }
    
    /**
     * Conversion runs before the store, so a value of an unhandled class becomes an empty Data
     * rather than an exception, and that empty Data is still written.
     */
    private void setNodeValue(DataValue dataVal) throws InvalidArgumentException {
        // Tries the lookup once more so that a tag which now exists is written directly.
        if (tagValue == null) resolveTagValue();
        
        Data griffinData;
        if (nodeInfo.isArrayType())
            griffinData = createGriffinArrayData(dataVal);
        else
            griffinData = createGriffinData(dataVal);
       
        // With no TagValue, the write still reaches the server as a one-tag batch for the named
        // group; tagValue stays null, so the next call looks the tag up again.
        if (tagValue == null) {
            server.writeValues(nodeInfo.getTagGroup(), new String[]{nodeInfo.getTag()}, new Data[]{griffinData});     
        } else 
            tagValue.setValue(griffinData);
    }
    
    @Override
    public void setValue(AttributeContext context, VariableNode node, DataValue value) throws UaException {
        // Any exception from resolving, converting or storing is logged and returned to the
        // client as a bad status; the tag keeps its previous value.
        try {
            setNodeValue(value);
        } catch (Exception ex) {
            // The trailing exception argument makes Log4j print its stack trace after the message;
            // the three placeholders take the group, the tag and the written value.
            logger.error("OPC UA Server: Error setting value for node {}::{} with {}", nodeInfo.getTagGroup(), nodeInfo.getTag(), value.getValue().toString(), ex);
            // InvalidArgumentException maps to Bad_TypeMismatch; every other exception, including
            // a runtime one thrown during conversion, maps to Bad_InternalError, and the cause is
            // attached.
            throw new UaException(ex instanceof InvalidArgumentException ? StatusCodes.Bad_TypeMismatch : StatusCodes.Bad_InternalError, ex);
        }
    }

    @Override
    public DataValue getValue(AttributeContext context, VariableNode node) throws UaException {
        // Context and node are not used; the same delegate state answers every read.
        return getNodeValue();
    }
    
    /**
     * Converts a scalar Data for a non-array node: the type code picks the getter and the
     * narrowing applied, and any unlisted code returns BAD.
     */
    DataValue createDataValue(Data val) {
        
       // A bad Data short-circuits to a BAD status before any getter is called.
       if (val.isBad())
           return new DataValue(StatusCode.BAD);
       
       // Case labels are the node's OPC UA type codes
       switch(nodeInfo.getOpcType()) {
            case 1 : // Boolean
                return new DataValue(new Variant(val.getDigtialValue()), StatusCode.GOOD);              
            case 2 : // SByte
                // The cast keeps the low eight bits: an int value of 300 becomes 44, and 200
                // becomes -56.
                return new DataValue(new Variant((byte)val.getIntValue()), StatusCode.GOOD);              
            case 3 : // Byte
                return new DataValue(new Variant(Unsigned.ubyte(val.getIntValue())), StatusCode.GOOD);              
            case 4 : // Int16
                return new DataValue(new Variant((short)val.getIntValue()), StatusCode.GOOD);              
            case 5 : // UInt16
                return new DataValue(new Variant(Unsigned.ushort(val.getIntValue())), StatusCode.GOOD);   
            case 6 : // Int32
                return new DataValue(new Variant(val.getIntValue()), StatusCode.GOOD);              
            case 7 : // UInt32
                // Reads the long getter, so a value such as 3000000000 reaches UInteger without
                // int overflow.
                return new DataValue(new Variant(Unsigned.uint(val.getLongValue())), StatusCode.GOOD);              
            case 8 : // Int64
                return new DataValue(new Variant(val.getLongValue()), StatusCode.GOOD);              
            case 9 : // UInt64
                return new DataValue(new Variant(Unsigned.ulong(val.getLongValue())), StatusCode.GOOD);              
            case 10 : // Float
                // Narrowing to float rounds to the nearest float, so 0.1 is sent as about
                // 0.100000001.
                return new DataValue(new Variant((float)val.getDoubleValue()), StatusCode.GOOD);              
            case 11 : // Double
                return new DataValue(new Variant(val.getDoubleValue()), StatusCode.GOOD);              
            case 12 : // String
                return new DataValue(new Variant(val.getValue().toString()), StatusCode.GOOD);              
            case 13 : // DateTime
                // The long is taken as milliseconds since the Unix epoch, which is what
                // java.util.Date expects.
                return new DataValue(new Variant(new DateTime(new Date(val.getLongValue()))), StatusCode.GOOD);              
            case 14: // UUID
                // The long fills the low 64 bits and the high bits are zero: 5 becomes
                // 00000000-0000-0000-0000-000000000005. createGriffinData reads those same low
                // bits back.
                return new DataValue(new Variant(new UUID(0, val.getLongValue())), StatusCode.GOOD);
            case 15: // ByteString
                // Value type 1 is cast to double[], and each element is truncated toward zero and
                // then cut to its low eight bits, so 257.9 becomes 1.
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    byte [] arr = new byte[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++)
                        arr[i] = (byte)dblArr[i];
                    return new DataValue(new Variant(new ByteString(arr)), StatusCode.GOOD);
                } else if (val.getValueType() == 2) {
                    String strVal = (String)val.getValue();
                    // getBytes uses the platform's default charset, so non-ASCII text can encode
                    // differently on different machines.
                    return new DataValue(new Variant(new ByteString(strVal.getBytes())), StatusCode.GOOD);
                }
            // A ByteString whose Data is neither type 1 nor type 2 falls through to here and so
            // returns BAD.
            default:
       }
       
       return new DataValue(StatusCode.BAD);
    }
    
    /**
     * Converts Data for an array node. Value type 1 is cast to double[] and each element is
     * narrowed to the element type. Value type 0 is read through the scalar getters and wrapped in
     * a one-element array.
     */
    DataValue createArrayDataValue(Data val) {
        if (val.isBad())
            return new DataValue(StatusCode.BAD);
       
        // Case labels are the node's OPC UA type codes
        switch(nodeInfo.getOpcType()) {
            case 1 : // Boolean
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    Boolean [] blnVal = new Boolean[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        // Each element becomes true exactly when DoubleMath.NotEqualTo(element, 0)
                        // returns true.
                        blnVal[i] = DoubleMath.NotEqualTo(dblArr[i], 0);
                    }
                    return new DataValue(new Variant(blnVal), StatusCode.GOOD); 
                } else if (val.getValueType() == 0) {
                    // A scalar is presented as an array of length one, so the client gets the same
                    // array shape as in the type 1 branch.
                    Boolean [] blnVal = new Boolean[1];
                    blnVal[0] = DoubleMath.NotEqualTo(val.getDoubleValue(), 0);
                    return new DataValue(new Variant(blnVal), StatusCode.GOOD); 
                }     
                // A break on an unhandled value type leads to the BAD status after the switch.
                break;
            case 2: // SByte
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    Byte [] arr = new Byte[dblArr.length];
                    for (int i=0; i < dblArr.length; i++) {
                        // Double to byte truncates toward zero and then keeps the low eight bits,
                        // so 130.0 becomes -126.
                        arr[i] = (byte)dblArr[i];
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD);               
                } else if (val.getValueType() == 0) {
                    Byte [] arr = new Byte[1];
                    arr[0] = (byte)val.getIntValue();
                    return new DataValue(new Variant(arr), StatusCode.GOOD);    
                }              
                break;
            case 3: // Byte
                
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    UByte [] arr = new UByte[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        // The double is truncated to int before Unsigned.ubyte, so 3.9 becomes 3.
                        arr[i] = Unsigned.ubyte((int)dblArr[i]);
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
                } else if (val.getValueType() == 0) {
                    UByte [] arr = new UByte[1];
                    arr[0] = Unsigned.ubyte(val.getIntValue());
                    return new DataValue(new Variant(arr), StatusCode.GOOD);    
                }
                
                break;
            case 4: // Int16
                
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    Short [] arr = new Short[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        // The short cast truncates and then keeps the low 16 bits, so 40000.0
                        // becomes -25536.
                        arr[i] = (short)dblArr[i];
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
                } else if (val.getValueType() == 0) {
                    Short [] arr = new Short[1];
                    arr[0] = (short)val.getIntValue();
                    return new DataValue(new Variant(arr), StatusCode.GOOD);    
                }
                
                break;
            case 5: // UInt16
               if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    UShort[] arr = new UShort[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        arr[i] = Unsigned.ushort((int)dblArr[i]);
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
               } else if (val.getValueType() == 0) {
                   UShort[] arr = new UShort[1];
                   arr[0] = Unsigned.ushort(val.getIntValue());
                   return new DataValue(new Variant(arr), StatusCode.GOOD);
               }
               break;
            case 6: // Int32
               if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    Integer [] arr = new Integer[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        // Doubles beyond the int range saturate: 3e9 becomes Integer.MAX_VALUE,
                        // and NaN becomes 0.
                        arr[i] = (int)dblArr[i];
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
               } else if (val.getValueType() == 0) {
                   Integer[] arr = new Integer[1];
                   arr[0] = val.getIntValue();
                   return new DataValue(new Variant(arr), StatusCode.GOOD);
               }
               break;
            case 7: // UInt32
               if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    UInteger [] arr = new UInteger[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        // Truncating to long first lets values up to 4294967295 reach the unsigned
                        // wrapper intact.
                        arr[i] = Unsigned.uint((long)dblArr[i]);
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
               } else if (val.getValueType() == 0) {
                   UInteger [] arr = new UInteger[1];
                   arr[0] = Unsigned.uint(val.getLongValue());
                   return new DataValue(new Variant(arr), StatusCode.GOOD); 
               }
               break;
            case 8: // Int64
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    Long [] arr = new Long[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        // Elements are truncated toward zero, so 7.8 becomes 7 and -7.8 becomes
                        // -7.
                        arr[i] = (long)dblArr[i];
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
                } else if (val.getValueType() == 0) {
                    Long [] arr = new Long[1];
                    arr[0] = val.getLongValue();
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
                }
                break;
            case 9: // UInt64
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    ULong[] arr = new ULong[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        arr[i] = Unsigned.ulong((long)dblArr[i]);
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
                } else if (val.getValueType() == 0) {
                    ULong[] arr = new ULong[1];
                    arr[0] = Unsigned.ulong(val.getLongValue());
                    return new DataValue(new Variant(arr), StatusCode.GOOD);
                }
               break;
            case 10: // Float
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    Float [] arr = new Float[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        arr[i] = (float)dblArr[i];
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
                } else if (val.getValueType() == 0) {
                    Float[] arr = new Float[1];
                    arr[0] = (float)val.getDoubleValue();
                    return new DataValue(new Variant(arr), StatusCode.GOOD);                        
                }
               break;
            case 11: // Double
               if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    Double [] arr = new Double[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        arr[i] = dblArr[i];
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
               } else if (val.getValueType() == 0) {
                    Double[] arr = new Double[1];
                    arr[0] = val.getDoubleValue();
                    return new DataValue(new Variant(arr), StatusCode.GOOD);
               }
               break;
            case 12: // String
                // Value type 3 is cast to String[] and passed through as is; types 2 and 0 are
                // rendered with toString into a single element.
                if (val.getValueType() == 3) {
                    return new DataValue(new Variant((String[])val.getValue()), StatusCode.GOOD);
                } else if (val.getValueType() == 2 || val.getValueType() == 0) {
                    String [] arr = new String[1];
                    arr[0] = val.getValue().toString();
                    return new DataValue(new Variant(arr), StatusCode.GOOD);
                }
                break;
            case 13: // DateTime
               if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    DateTime [] arr = new DateTime[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        // Each element is read as epoch milliseconds after truncation to long.
                        arr[i] = new DateTime(new Date((long)dblArr[i]));
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
               } else if (val.getValueType() == 0) {
                    DateTime[] arr = new DateTime[1];
                    arr[0] = new DateTime(new Date(val.getLongValue()));
                    return new DataValue(new Variant(arr), StatusCode.GOOD);
               }
               break;
            case 14: // UUID
                if (val.getValueType() == 1) {
                    double [] dblArr = (double[])val.getValue();
                    UUID [] arr = new UUID[dblArr.length];
                    for (int i = 0; i < dblArr.length; i++) {
                        // Same layout as the scalar UUID case, with each element truncated to long
                        // first.
                        arr[i] = new UUID(0, (long)dblArr[i]);
                    }
                    return new DataValue(new Variant(arr), StatusCode.GOOD); 
                } else if (val.getValueType() == 0) {
                    UUID [] arr = new UUID[1];
                    arr[0] = new UUID(0,val.getLongValue());
                    return new DataValue(new Variant(arr), StatusCode.GOOD);
                }
                // No ByteString case exists in this switch, so an array node with type code 15
                // returns BAD.
                break;
       }
       // Reached on any unlisted type code or any unhandled value type.
       return new DataValue(StatusCode.BAD);
    }
    
    /**
     * Converts a scalar OPC UA value into Data by testing its runtime class in turn. Numeric,
     * boolean, time and UUID values become a double. Unsigned wrappers, apart from ULong, are
     * passed as the next wider signed primitive.
     */
    private Data createGriffinData(DataValue val) {
        // Read before the status test, but only used once the status is known not to be bad.
        Object value = val.getValue().getValue();
        
        // A bad incoming status stores an empty Data instead of any value.
        if (val.getStatusCode().isBad())
            return new Data();
        
        if (value instanceof Double )
            return new Data(((Double)value).doubleValue() );
         if (value instanceof Float) {
            double dbl = ((Float)value).floatValue();
            return new Data(dbl);
        }
        if (value instanceof Boolean) {
            // Booleans are stored as 1.0 or 0, which the Boolean read path turns back into true or
            // false.
            double dbl = (((Boolean)value)? 1.0:0);
            return new Data(dbl);
        }
        if (value instanceof Byte) {
            double dbl = ((Byte)value).byteValue();
            return new Data(dbl);
        }
        if (value instanceof Short) {
            double dbl = ((Short)value).shortValue();
            return new Data(dbl);
        }
        
        if (value instanceof Integer) {
            double dbl = ((Integer)value).intValue();
            return new Data(dbl);
        }
        
        if (value instanceof Long) {
            // Longs above 2^53 lose precision in the double: 9007199254740993 is stored as
            // 9007199254740992.
            double dbl = ((Long)value).longValue();
            return new Data(dbl);
        }
        if (value instanceof String) {
            return new Data(value.toString());
        }
        if (value instanceof DateTime) {
            // Stored as epoch milliseconds, matching what the DateTime read path expects.
            double dbl = ((DateTime)value).getJavaDate().getTime();
            return new Data(dbl);
        }
        if (value instanceof UUID) {
            // Only the low 64 bits are kept, as a double; the read path rebuilds a UUID with zero
            // high bits from them.
            double dbl = ((UUID)value).getLeastSignificantBits();
            return new Data(dbl);
        }
        if (value instanceof UByte) {
            short s = ((UByte)value).shortValue();
            return new Data(s);
        }
        if (value instanceof UShort) {
            int i = ((UShort)value).intValue();
            return new Data(i);
        }
        if (value instanceof UInteger) {
            long l = ((UInteger)value).longValue();
            return new Data(l);
        }
        if (value instanceof ULong) {
            // BigInteger keeps values above Long.MAX_VALUE positive before the double conversion,
            // so 2^64-1 becomes about 1.8447e19.
            BigInteger bi = ((ULong)value).toBigInteger();
            return new Data(bi.doubleValue());
        }
        // Any other class, a null value included, stores an empty Data.
        return new Data();
    }
    
    /**
     * Array counterpart of createGriffinData: each boxed or wrapped element array becomes a
     * double[], except String[], which is stored directly. The array's runtime class must match
     * exactly.
     */
    private Data createGriffinArrayData(DataValue val) {
        Object value = val.getValue().getValue();
        
        if (val.getStatusCode().isBad())
            return new Data();
        
        if (value instanceof Double[] )
        {
            Double[] arrVal = (Double[])value;
            double []dblArr = new double[arrVal.length];
            // Unboxing a null element throws NullPointerException, which setValue reports as
            // Bad_InternalError.
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i];
            return new Data(dblArr);
        }
        if (value instanceof Float[]) {
            Float[] arrVal = (Float[])value;
            double []dblArr = new double[arrVal.length];
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i];
            return new Data(dblArr);
        }
        if (value instanceof Boolean[]) {
            Boolean[] arrVal = (Boolean[])value;
            double []dblArr = new double[arrVal.length];
            // True elements become 1.0 and false elements become 0.
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i] ? 1.0 : 0;
            return new Data(dblArr);
        }
        if (value instanceof Byte[]) {
            Byte[] arrVal = (Byte[])value;
            double []dblArr = new double[arrVal.length];
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i];
            return new Data(dblArr);
        }
        if (value instanceof Short[]) {
            Short[] arrVal = (Short[])value;
            double []dblArr = new double[arrVal.length];
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i];
            return new Data(dblArr);
        }
        if (value instanceof Integer[]) {
            Integer[] arrVal = (Integer[])value;
            double []dblArr = new double[arrVal.length];
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i];
            return new Data(dblArr);
        }
        if (value instanceof Long[]) {
            Long[] arrVal = (Long[])value;
            double []dblArr = new double[arrVal.length];
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i];
            return new Data(dblArr);
        }
        if (value instanceof String[]) {
            return new Data((String[])value);
        }
        if (value instanceof DateTime[]) {
            DateTime[] arrVal = (DateTime[])value;
            double []dblArr = new double[arrVal.length];
            // Each DateTime becomes its epoch milliseconds.
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i].getJavaDate().getTime();
            return new Data(dblArr);
        }
        if (value instanceof UUID[]) {
            UUID[] arrVal = (UUID[])value;
            double []dblArr = new double[arrVal.length];
            // Only each UUID's low 64 bits are kept, converted to double.
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i].getLeastSignificantBits();
            return new Data(dblArr);
        }
        if (value instanceof UByte[]) {
            UByte[] arrVal = (UByte[])value;
            double []dblArr = new double[arrVal.length];
            // Wrapper elements are widened through their signed accessors before being stored as
            // doubles.
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i].shortValue();
            return new Data(dblArr);
        }
        if (value instanceof UShort[]) {
            UShort[] arrVal = (UShort[])value;
            double []dblArr = new double[arrVal.length];
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i].intValue();
            return new Data(dblArr);
        }
        if (value instanceof UInteger[]) {
            UInteger[] arrVal = (UInteger[])value;
            double []dblArr = new double[arrVal.length];
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i].longValue();
            return new Data(dblArr);
        }
        if (value instanceof ULong[]) {
            ULong[] arrVal = (ULong[])value;
            double []dblArr = new double[arrVal.length];
            for (int i = 0; i < dblArr.length; i++)
                dblArr[i] = arrVal[i].longValue();
            return new Data(dblArr);
        }
        // An unmatched class stores an empty Data; this includes a scalar sent to an array node,
        // since a lone Double is not a Double[].
        return new Data();
    }
   
}
