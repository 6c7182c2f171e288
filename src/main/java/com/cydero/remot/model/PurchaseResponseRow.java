package com.cydero.remot.model;

/**
 * One row of the purchase screen: its text and the name of an AppIcons field for its icon.
 */
public class PurchaseResponseRow {

	public String text;

	public String icon;
}
