/*
 * Holds one string constant naming an app-specific C2D_MESSAGE permission.
 */
package com.miraro.chatbot;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mobile.puzzleark.permission.C2D_MESSAGE";
    }
}
