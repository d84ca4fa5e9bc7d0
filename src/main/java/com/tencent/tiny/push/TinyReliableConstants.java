/*
 * Holds the string keys roomId, classId and uid as mutable static fields.
 */
package com.tencent.tiny.push;

public class TinyReliableConstants {

    public static String roomId = "roomId";

    public static String classId = "classId";

    public static String uid = "uid";

}
