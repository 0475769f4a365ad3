/*
 * Sums BigDecimal amounts per key in a Hashtable-backed dictionary; getSums returns that same
 * dictionary, and getSum returns null for a key never added.
 */
package at.garlavia.tshop.model.reporting;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Hashtable;

public class Adder<T> {
	private final Dictionary<T, BigDecimal> sums = new Hashtable<T, BigDecimal>();
	
	/**
	 * Adds to the existing sum or stores the first amount; a null key or amount makes the
	 * Hashtable throw NullPointerException.
	 */
	public void add(T identifier, BigDecimal amount) {
		if(sums.get(identifier) != null) {
			BigDecimal oldAmount = sums.get(identifier);
			sums.remove(identifier);
			amount = oldAmount.add(amount);
			sums.put(identifier, amount);
		} else {
			sums.put(identifier, amount);
		}
		
	}
	
	public Dictionary<T, BigDecimal> getSums() {
		return sums;
	}
	
	public BigDecimal getSum(T identifier) {
		return sums.get(identifier);
	}
}
