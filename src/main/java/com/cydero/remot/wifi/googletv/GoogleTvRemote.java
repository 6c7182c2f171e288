/*
 * Declares an empty public class with no fields or methods.
 */
package com.cydero.remot.wifi.googletv;

public class GoogleTvRemote {
}
