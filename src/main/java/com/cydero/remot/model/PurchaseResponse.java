package com.cydero.remot.model;

import java.util.ArrayList;

/**
 * Reply of the subscription-items call: the in-app product and the rows the purchase screen lists.
 */
public class PurchaseResponse {

	/** The in-app product to offer, with its price. */
	public Sku iap;

	public ArrayList<PurchaseResponseRow> rows = new ArrayList<PurchaseResponseRow>();
}
