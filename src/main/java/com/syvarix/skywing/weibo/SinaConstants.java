/*
 * An empty interface in the weibo package that declares no constants or methods.
 */
package com.syvarix.skywing.weibo;

public interface SinaConstants {
}
