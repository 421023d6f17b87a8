/*
 * Prints wall-clock timings: each mark reports its lap number, milliseconds since the previous
 * mark (or construction) and since construction, then starts the next lap.
 */
package com.torberel.utils;

public class LapTimer {

    private  long startTime = 0;
    private long lastTime = 0;
    private int lapCount = 1;

    public LapTimer() {
        super();
        startTime = System.currentTimeMillis();
        lastTime = startTime;
    }

    public void mark() {
        mark("");
    }

    public void mark(String tag) {
        long end = System.currentTimeMillis();
        // Marks at 100 and 250 ms print "1 lapsed: 100 total: 100" then "2 lapsed: 150 total:
        // 250".
        System.out.println(lapCount + " lapsed: " + (end-lastTime) + " total: " + (end-startTime) + " " + tag);
        lastTime = end;
        lapCount++;
    }
}
