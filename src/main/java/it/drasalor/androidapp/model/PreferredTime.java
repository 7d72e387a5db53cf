/*
 * Hour range whose text form and equality depend on both bounds.
 */
package it.drasalor.androidapp.model;

public class PreferredTime{
	private int minHour;
	private int maxHour;
	public int getMinHour() {
		return minHour;
	}
	public void setMinHour(int minHour) {
		this.minHour = minHour;
	}
	public int getMaxHour() {
		return maxHour;
	}
	public void setMaxHour(int maxHour) {
		this.maxHour = maxHour;
	}
	
	@Override
	public String toString() {
		// A negative minHour means no range, for example -1 gives "not set", while minHour 8 and
		// maxHour 12 give "8-12".
		return minHour >= 0 ? (minHour+"-"+maxHour) : "not set";
	}
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof PreferredTime) {
			PreferredTime entry = (PreferredTime)obj;
			if (this.minHour == entry.minHour && this.maxHour == entry.maxHour) {
				result = true;
			}
		}
		return result;
	}	
	
}
