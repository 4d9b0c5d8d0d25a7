// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard): the area a frame is drawn in.
package com.google.vrtoolkit.cardboard;

public class Viewport {
}
