/*
 * Pairs a display label with an amount in cents, both fixed at construction; toString returns just
 * the label, while getValueInCents carries the amount.
 */
package com.veldavik.mobile.utils;

public class PRechargeOption {

	private final String displayValue;
	private int valueInCents;
	
	public PRechargeOption(String displayValue, int valueInCents)
	{
		this.displayValue = displayValue;
        setValueInCents(valueInCents);
	}
	
	public String toString()
	{
		return displayValue;
	}

	public int getValueInCents() {
		return valueInCents;
	}

	private void setValueInCents(int valueInCents) {
		this.valueInCents = valueInCents;
	}
	
	
}
