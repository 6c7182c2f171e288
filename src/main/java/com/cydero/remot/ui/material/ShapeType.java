/*
 * An empty class that declares no fields, methods or constants.
 */
package com.cydero.remot.ui.material;

public class ShapeType {
}
