/*
 * Holds the two keys of one feeding-rate table entry, a temperature and a starting weight, kept in
 * plain fields.
 */
package gr.i2s.fishgrowth.model;

public class Sfr {

	private long temperature;
	private double fromWeight;

	public long getTemperature() {
		return temperature;
	}

	public void setTemperature(long temperature) {
		this.temperature= temperature;
	}

	public double getFromWeight() {
		return fromWeight;
	}

	public void setFromWeight(double fromWeight) {
		this.fromWeight= fromWeight;
	}
}
