/*
 * Declares a public class in this package that has no fields or methods.
 */
package com.syvarix.skywing.widget.rotateimageview;

public class RotateUtil {
}
