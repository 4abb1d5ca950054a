/*
 * Lazily created singleton table mapping an integer quality code to its QualityCode. Each entry
 * has a description and a category: 0 good, 1 warning, 2 bad. It covers the OPC-style bad,
 * uncertain and good bands below 0x100 and internal bad codes from 0x100 up. getQualityCode is a
 * plain HashMap lookup that returns null for any code not listed, so callers must handle null. The
 * three public constants are the base entry of each band. They are stored in the table itself, so
 * a lookup of 0, 0x40 or 0xc0 returns these same objects.
 */
package com.norsavia.mqtt.client;

import java.util.HashMap;

public class QualityCodeLookup {
    
    /**
     * Created by the first getInstance call and reused afterwards. The table is filled once in the
     * private constructor.
     */
    private static QualityCodeLookup singleton;
    
    /**
     * Key 0 maps to this object, so comparing a looked-up code against BAD_QUALITY by identity
     * works for code 0.
     */
    public static final QualityCode BAD_QUALITY = new QualityCode(0, "BAD DATA", 2);
    public static final QualityCode WARNING_QUALITY = new QualityCode(64, "UNCERTAIN", 1);
    public static final QualityCode GOOD_QUALITY = new QualityCode(192, "GOOD", 0);
    
    public static QualityCodeLookup getInstance() {
        if (singleton == null) {
            singleton = new QualityCodeLookup();
        }
        return singleton;
    }
    
    /**
     * Package-private and filled only by the constructor. Changes made to it later are seen by
     * every caller of getInstance.
     */
    HashMap<Integer, QualityCode> table;
    
    private QualityCodeLookup() {
        
        table = new HashMap<>();
        
        // BAD QUALITY CODES
        table.put(0, BAD_QUALITY);
        // Keys in the bad band step by 4, from 0x00 to 0x20. For example, 0x0c is DEVICE FAILURE,
        // and 0x05 has no entry, so it returns null.
        table.put(0x04, new QualityCode(0x04, "CONFIG ERROR", 2));
        table.put(0x08, new QualityCode(0x08, "NOT CONNECTED", 2));
        table.put(0x0c, new QualityCode(0x0c, "DEVICE FAILURE", 2));
        table.put(0x10, new QualityCode(0x10, "SENSOR FAILURE", 2));
        table.put(0x14, new QualityCode(0x14, "BAD - LAST VALUE", 2));
        table.put(0x18, new QualityCode(0x18, "COMM FAILURE", 2));
        table.put(0x1c, new QualityCode(0x1c, "OUT OF SERVICE", 2));
        table.put(0x20, new QualityCode(0x20, "WAITING", 2));
        
        // WARNING QUALITY CODES
        table.put(0x40, WARNING_QUALITY);
        // In the uncertain band, the low two bits add a limit suffix: 1 for low limited, 2 for
        // high limited, 3 for constant. For example, 0x56 is 0x54 (EU EXCEEDED) plus 2 (HIGH
        // LIMITED).
        table.put(0x41, new QualityCode(0x41, "UNCERTAIN - LOW LIMITED", 1));
        table.put(0x42, new QualityCode(0x42, "UNCERTAIN - HIGH LIMITED", 1));
        table.put(0x43, new QualityCode(0x43, "UNCERTAIN - CONSTANT", 1));
        table.put(0x44, new QualityCode(0x44, "UNCERTAIN - LAST VALUE", 1));
        table.put(0x45, new QualityCode(0x45, "UNCERTAIN - LAST VALUE - LOW LIMITED", 1));
        table.put(0x46, new QualityCode(0x46, "UNCERTAIN - LAST VALUE - HIGH LIMITED", 1));
        table.put(0x47, new QualityCode(0x47, "UNCERTAIN - LAST VALUE - CONSTANT", 1));
        table.put(0x50, new QualityCode(0x50, "UNCERTAIN - SENSOR INACCURATE", 1));
        table.put(0x51, new QualityCode(0x51, "UNCERTAIN - SENSOR INACCURATE - LOW LIMITED", 1));
        table.put(0x52, new QualityCode(0x52, "UNCERTAIN - SENSOR INACCURATE - HIGH LIMITED", 1));
        table.put(0x53, new QualityCode(0x53, "UNCERTAIN - SENSOR INACCURATE - CONSTANT", 1));
        table.put(0x54, new QualityCode(0x54, "UNCERTAIN - EU EXCEEDED", 1));
        table.put(0x55, new QualityCode(0x55, "UNCERTAIN - EU EXCEEDED - LOW LIMITED", 1));
        table.put(0x56, new QualityCode(0x56, "UNCERTAIN - EU EXCEEDED - HIGH LIMITED", 1));
        table.put(0x57, new QualityCode(0x57, "UNCERTAIN - EU EXCEEDED - CONSTANT", 1));
        table.put(0x58, new QualityCode(0x58, "UNCERTAIN - SUBNORMAL", 1));
        table.put(0x59, new QualityCode(0x59, "UNCERTAIN - SUBNORMAL - LOW LIMITED", 1));
        table.put(0x5a, new QualityCode(0x5a, "UNCERTAIN - SUBNORMAL - HIGH LIMITED", 1));
        table.put(0x5b, new QualityCode(0x5b, "UNCERTAIN - SUBNORMAL - CONSTANT", 1));
        
        // GOOD QUALITY CODES
        table.put(0xc0, GOOD_QUALITY);
        // The good band follows the same suffix rule. For example, 0xd9 is 0xd8 (LOCAL OVERRIDE)
        // plus 1 (LOW LIMITED). Gaps such as 0xc4 return null.
        table.put(0xc1, new QualityCode(0xc1, "GOOD - LOW LIMITED", 0));
        table.put(0xc2, new QualityCode(0xc2, "GOOD - HIGH LIMITED", 0));
        table.put(0xc3, new QualityCode(0xc3, "GOOD - CONSTANT", 0));
        table.put(0xd8, new QualityCode(0xd8, "GOOD - LOCAL OVERRIDE", 0));
        table.put(0xd9, new QualityCode(0xd9, "GOOD - LOCAL OVERRIDE - LOW LIMITED", 0));
        table.put(0xda, new QualityCode(0xda, "GOOD - LOCAL OVERRIDE - HIGH LIMITED", 0));
        table.put(0xdb, new QualityCode(0xdb, "GOOD - LOCAL OVERRIDE - CONSTANT", 0));
        
        // GRIFFIN INTERNAL QUALITY
        table.put(0x100, new QualityCode(0x100, "OPC UNKNOWN", 2));
        // Every internal code above 0xff is category 2. 0x12C has the same description as 0x04 but
        // is a separate key, so callers tell them apart only by code.
        table.put(0x12C, new QualityCode(0x12C, "CONFIG ERROR", 2));
        table.put(0x12D, new QualityCode(0x12D, "COMM ERROR", 2));
        table.put(0x136, new QualityCode(0x136, "EXPR EVAL ERROR", 2));
        table.put(0x14A, new QualityCode(0x14A, "TAG EXEC ERROR", 2));
        table.put(0x154, new QualityCode(0x154, "TYPE CONVERSION ERROR", 2));
        
        table.put(0x193, new QualityCode(0x193, "ACCESS DENIED", 2));
        table.put(0x194, new QualityCode(0x194, "NOT FOUND", 2));
        
        table.put(0x19A, new QualityCode(0x19A, "DISABLED", 2));
        table.put(0x1F4, new QualityCode(0x1F4, "STALE", 2));
        table.put(0x258, new QualityCode(0x258, "UNKNOWN (LOADING)", 2));
        table.put(0x2BC, new QualityCode(0x2BC, "WRITE PENDING", 2));
        
    }
    
    /**
     * The int is autoboxed as the key. Any code not put in the constructor gives null.
     */
    public QualityCode getQualityCode(int code) {
        return table.get(code);
    }

}
