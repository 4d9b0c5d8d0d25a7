// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard): one eye of a stereo frame.
package com.google.vrtoolkit.cardboard;

public class Eye {
}
