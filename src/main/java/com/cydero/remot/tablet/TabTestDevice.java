/*
 * Declares an empty class with no fields, methods or explicit superclass.
 */
package com.cydero.remot.tablet;

public class TabTestDevice
{
}
