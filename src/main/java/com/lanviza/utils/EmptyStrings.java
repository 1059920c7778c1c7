/*
 * Holds ten public string constants that all share one literal value; being compile-time
 * constants, they are inlined into any code that reads them.
 */
package com.lanviza.utils;

public class EmptyStrings {

    public final static String emptyString1 = "";
    public final static String emptyString2 = "";
    public final static String emptyString3 = "";
    public final static String emptyString4 = "";
    public final static String emptyString5 = "";
    public final static String emptyString6 = "";
    public final static String emptyString7 = "";
    public final static String emptyString8 = "";
    public final static String emptyString9 = "";
    public final static String emptyString10 = "";
}
