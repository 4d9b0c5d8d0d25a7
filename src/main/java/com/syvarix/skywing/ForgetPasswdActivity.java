/*
 * Declares a screen that adds nothing to BaseActivity's behaviour.
 */
package com.syvarix.skywing;

public class ForgetPasswdActivity extends BaseActivity {
}
