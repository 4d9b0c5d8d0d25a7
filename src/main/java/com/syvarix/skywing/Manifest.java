/*
 * Declares an empty permission class holding no permission names.
 */
package com.syvarix.skywing;

public final class Manifest {
    public static final class permission {
    }
}
