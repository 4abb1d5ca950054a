package com.norsavia.mqtt.client;

import java.io.Serializable;

/**
 * Immutable quality entry; code is also its key in QualityCodeLookup.
 */
public class QualityCode implements Serializable {
    
    /**
     * Fixed so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 0x01;
    
    /** The integer mapping of this quality code from OPC specification */
    public final int code;
    
    /** The OPC data description associated with this quality code */
    public final String description;
    
    /** The quality code category that indicates what general quality
     *  this code represents. 0 = Good, 1 = Warning, 2 = Bad */
    public final int griffinQualityType;
    
    public QualityCode(int code, String desc, int griffinQualityType) {
        this.code = code;
        this.description = desc;
        this.griffinQualityType = griffinQualityType;
    }
}
