/*
 * Repeats the same C2D_MESSAGE permission name constant under the resources package.
 */
package com.mobile.puzzleark.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mobile.puzzleark.permission.C2D_MESSAGE";
    }
}
