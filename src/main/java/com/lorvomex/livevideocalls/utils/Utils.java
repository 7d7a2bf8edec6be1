/*
 * Draws a random int between two bounds, max first: (5, 2) calls nextInt(4) and adds 2, giving 2
 * to 5.
 */
package com.lorvomex.livevideocalls.utils;

import java.util.Random;

public class Utils {

    /** Returns a random number from min to max, both included. */
    public static int getRandomNu(int max, int min) {
        return new Random().nextInt(max - min + 1) + min;
    }
}
