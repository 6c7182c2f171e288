package com.cydero.remot.model;

import java.util.ArrayList;

/**
 * Reply of the subscription-items call: the rows the purchase screen lists.
 */
public class PurchaseResponse {

	public ArrayList<PurchaseResponseRow> rows = new ArrayList<PurchaseResponseRow>();
}
