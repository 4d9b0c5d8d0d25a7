/*
 * An empty subclass that inherits all of UnityPlayerNativeActivity's behaviour.
 */
package com.syvarix.vr;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
