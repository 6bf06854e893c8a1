/*
 * Holds a list of integers and a long file size, storing the passed list reference itself rather
 * than a copy.
 */
package com.altalin.vrsecardboard.events;

import java.util.ArrayList;

public class StartMovieEvent {
    public ArrayList<Integer> dataAmount;
    public long fileSize;

    public StartMovieEvent(ArrayList<Integer> dataAmount, long fileSize) {
        this.dataAmount = dataAmount;
        this.fileSize = fileSize;
    }
}
