/*
 * Command-line exercise of a Modbus TCP master. It connects once, writes coils and holding
 * registers, then reads discrete inputs, coils, input registers and holding registers, printing
 * each result to standard output. Every test method uses the one master field, so the connect in
 * runTest must come before any of them. Each test method catches and prints its own exception, so
 * one failing request does not stop the rest. A failed connect propagates to main and ends the
 * whole run.
 */
package com.norsavia.protocols.modbustcp;

public class TestModbusTcpMaster {
    
    public static void main(final String[] args) {
        
        final TestModbusTcpMaster test = new TestModbusTcpMaster();
        // Exactly two arguments replace the default localhost:502 master with one for the given
        // host and port; any other count keeps the default. The port is parsed outside the try
        // block, so a non-numeric port throws from main before any connection is made.
        if (args.length == 2) test.master = new ModbusTcpMaster(args[0], Integer.parseInt(args[1]), (byte) 1, 5000);
       
        try {
             test.runTest();
        } catch (final Exception ex) {
             ex.printStackTrace(System.err);
        }
    }
    
    
    /**
     * Built when the test object is constructed, so this default instance exists even when main
     * replaces it; main passes the same byte 1 and 5000 for its replacement.
     */
    ModbusTcpMaster master = new ModbusTcpMaster("localhost", 502, (byte) 1, 5000);
    
    
    public void runTest() throws Exception {

        master.connect();
        
        testSingleCoilWrite();
        testMultipleCoilWrite();

        testWriteSingleRegister();
        testWriteMultipleRegisters();
     
     
        testReadInputDiscretes();
        testReadCoil();
        testReadInputRegister();
        testReadHoldingRegisters();
    }
    
    private void testReadCoil() {
        try {
            final boolean[] values = master.readCoil(1, 5);
            System.out.println("Read Coil");
            
            // Labels are 1-based positions in the returned array, counted from its first value,
            // and are not Modbus addresses.
            for (int i = 0; i < values.length; i++) {
                System.out.println("" + (i + 1) + " : " + values[i]);
            }
            
            System.out.println("-----------------------------------------------");
        } catch (final Exception ex) {
            ex.printStackTrace(System.err);
        } 
    }
    
    
    private void testReadInputDiscretes() {
        try {
            final boolean[] values = master.readDiscreteInput(0, 5);
            System.out.println("Read Input Discretes");
            
            for (int i = 0; i < values.length; i++) {
                 System.out.println("" + (i + 1) + " : " + values[i]);
            }
             
            System.out.println("-----------------------------------------------");
        } catch (final Exception ex) {
             ex.printStackTrace(System.err);
        } 
    }
    
    private void testReadInputRegister() {
        try {
            final byte[] values = master.readInputRegister(0, 6);
            System.out.println("Read Input Registers");
            
            for (int i = 0; i < values.length; i++) {
                // Register data arrives as raw bytes and is printed one line per byte; masking
                // with 0xFF prints each byte as 0 to 255 instead of Java's signed range, so a byte
                // holding -24 prints as 232.
                final int intval = values[i] & 0xFF;
                System.out.println("" + (i + 1) + " : " + intval);
           }
            
           System.out.println("-----------------------------------------------");
        } catch (final Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    
    private void testReadHoldingRegisters() {
        try {
            final byte[] values = master.readHoldingRegister(0, 6);
            System.out.println("Read Holding Registers");
             
            for (int i = 0; i < values.length; i++) {
                final int intval = values[i] & 0xFF;
                System.out.println("" + (i + 1) + " : " + intval);
            }
            
            System.out.println("-----------------------------------------------");
        } catch (final Exception ex) {
            ex.printStackTrace(System.err);
        }
    }
    
    private void testSingleCoilWrite() {
        // A one-element array goes through the same writeCoil method as the ten-value write below;
        // only the array length and first argument differ.
        final boolean[] data1 = new boolean[1];
        data1[0] = true;
        
        try {
            master.writeCoil(1, data1);
            
        } catch (final Exception ex) {
            
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }
    
    private void testMultipleCoilWrite() {
        // Unassigned boolean elements already default to false, so the explicit false entries only
        // spell out the pattern sent.
        final boolean[] data = new boolean[10];
        data[0] = true;
        data[1] = false;
        data[2] = true;
        data[3] = true;
        data[4] = false;
        data[5] = false;
        data[6] = true;
        data[7] = true;
        data[8] = true;
        data[9] = false;
        
        try {
            master.writeCoil(10, data);
            
        } catch (final Exception ex) {
            
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        } 
    }
        
    private void testWriteSingleRegister() {
        
        final byte[] data = new byte[2];
        // Packs 1000 into the two bytes at offset 0, then prints both as unsigned values so the
        // output shows the bytes actually passed to the master.
        ModbusDataUtils.unsignedShortToBytes(1000, data, 0);
        final int intval1 = data[0] & 0xFF;
        final int intval2 = data[1] & 0xFF;
        System.out.println("Writing " + intval1 + " " + intval2 + " to register");

        try {
            // Two bytes carry one 16-bit register's worth of data, the register size Modbus
            // defines.
            master.writeHoldingregister(0, data);

        } catch (final Exception ex) {

            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        } 
    }
    
    private void testWriteMultipleRegisters() {
        
        final byte[] data = new byte[4];
        // Two registers, both 1000, at byte offsets 0 and 2. They are written as one block
        // starting at 4.
        ModbusDataUtils.unsignedShortToBytes(1000, data, 0);
        ModbusDataUtils.unsignedShortToBytes(1000, data, 2);
        // Masked as in the single-register case so each byte prints as 0 to 255.
        final int intval1 = data[0] & 0xFF;
        final int intval2 = data[1] & 0xFF;
        final int intval3 = data[2] & 0xFF;
        final int intval4 = data[3] & 0xFF;
        
        System.out.println("Writing " + intval1 + " " + intval2 + " " + intval3 + " " + intval4 + " to register");

        try {
            master.writeHoldingregister(4, data);
            
        } catch (final Exception ex) {

            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        } 
    }

    
}
