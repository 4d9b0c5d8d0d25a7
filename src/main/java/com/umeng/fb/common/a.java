/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.umeng.fb.common;

public class a {
}
