/*
 * Holds one shared 128-bit UUID string in a static field.
 */
package com.pellavex.electric;

public class SampleGattAttributes {
    public static String BLE_Dx = "00005501-d102-11e1-9b23-00025b00a5a5";
}
