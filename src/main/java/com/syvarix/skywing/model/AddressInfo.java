/*
 * Empty model class with no fields or methods.
 */
package com.syvarix.skywing.model;

public class AddressInfo {
}
