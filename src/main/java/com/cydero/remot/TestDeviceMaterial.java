/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.cydero.remot;

public class TestDeviceMaterial {
}
