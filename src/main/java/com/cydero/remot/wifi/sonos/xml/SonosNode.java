/*
 * XML node that joins text delivered in several chunks. The first piece is kept in singleValue
 * while the inherited value is null. A later piece moves both into the inherited value, and
 * getValue prefers the inherited value over singleValue.
 */
package com.cydero.remot.wifi.sonos.xml;

import org.cybergarage.xml.Node;

public class SonosNode extends Node {

	public SonosNode(String localName) {
		super(localName);
	}

	/**
	 * Copies only the given node's name; a null node gives a null name.
	 */
	public SonosNode(Node parentNode) {
		super(parentNode != null ? parentNode.getName() : null);
	}

	@Override
	public SonosNode getParentNode() {
		return (SonosNode) super.getParentNode();
	}

	private String singleValue;

	@Override
	public void setValue(String value) {
		// Clearing the inherited value makes getValue fall back to this single value.
		singleValue = value;
		super.setValue(null);
	}

	@Override
	public void setValue(int value) {
		setValue(Integer.toString(value));
	}

	@Override
	public String getValue() {
		return super.getValue() == null ? singleValue : super.getValue();
	}

	public void addValue(String domNodeValue) {
		if (domNodeValue != null) {
			if (singleValue != null && super.getValue() == null)
				super.setValue(singleValue);
			if (super.getValue() != null)
				super.setValue(super.getValue() + domNodeValue);
			if (super.getValue() == null)
				singleValue = domNodeValue;
		}
	}

	/**
	 * With the inherited value null, chunk "a" sets singleValue to "a". A second chunk "b" then
	 * moves "a" into the inherited value and appends, giving "ab".
	 */
	public void addValue(char[] chrs, int start, int length) {
		if (singleValue != null && super.getValue() == null)
			super.setValue(singleValue);
		if (super.getValue() != null)
			super.setValue(super.getValue() + new String(chrs, start, length));
		if (super.getValue() == null)
			singleValue = new String(chrs, start, length);
	}

}
