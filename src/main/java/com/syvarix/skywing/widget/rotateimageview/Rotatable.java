/*
 * Declares an empty public interface with no methods in the rotateimageview package.
 */
package com.syvarix.skywing.widget.rotateimageview;

public interface Rotatable {
}
