/*
 * Holds one string field, set to "Test" in each new instance.
 */
package net.zennorex.masser.masser;

public class Constants {
    public final String MASSERTEST;

    public Constants() {
        MASSERTEST = "Test";
    }

}
