/*
 * Carries one simulation run's inputs and its outputs between the caller and the executor. The
 * caller sets the start and target dates, the starting fish weight and the fish count. The tests
 * read the results back from this same object after the run: final weight, two conversion figures,
 * mortality and chart data. Every field is a plain mutable value with no checks, so an unset date
 * stays null.
 */
package gr.i2s.fishgrowth.model;

import com.google.common.base.MoreObjects;

import java.util.Date;

public class Scenario {

	/**
	 * The tests set a start time in the afternoon, yet the first daily record is dated that day at
	 * midnight, so only the calendar day seems to count.
	 */
	private Date startDate;
	private Date targetDate;
	private double weight;
	private int fishNo;
	/**
	 * Starts at zero and, in the tests, is filled in by the run; with no food it stays at the
	 * starting weight.
	 */
	private double resultsWeight;
	private double resultsEconFCR;
	private double resultsBiolFCR;
	private double resultsMortality;
	/**
	 * In the tests this holds three chart sections joined by the marker "gri2sbbridge": daily
	 * weights, daily pairs of values and monthly values; a section with no rows is empty.
	 */
	private String resultsGraphData;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate= startDate;
	}

	public Date getTargetDate() {
		return targetDate;
	}

	public void setTargetDate(Date targetDate) {
		this.targetDate= targetDate;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight= weight;
	}

	public int getFishNo() {
		return fishNo;
	}

	public void setFishNo(int fishNo) {
		this.fishNo= fishNo;
	}

	public double getResultsWeight() {
		return resultsWeight;
	}

	public void setResultsWeight(double resultsWeight) {
		this.resultsWeight= resultsWeight;
	}

	public double getResultsEconFCR() {
		return resultsEconFCR;
	}

	public void setResultsEconFCR(double resultsEconFCR) {
		this.resultsEconFCR= resultsEconFCR;
	}

	public double getResultsBiolFCR() {
		return resultsBiolFCR;
	}

	public void setResultsBiolFCR(double resultsBiolFCR) {
		this.resultsBiolFCR= resultsBiolFCR;
	}

	public double getResultsMortality() {
		return resultsMortality;
	}

	public void setResultsMortality(double resultsMortality) {
		this.resultsMortality= resultsMortality;
	}

	public String getResultsGraphData() {
		return resultsGraphData;
	}

	public void setResultsGraphData(String resultsGraphData) {
		this.resultsGraphData= resultsGraphData;
	}

	/**
	 * Guava's helper prints the class name with each field as name=value, and shows null fields as
	 * null.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("startDate", startDate)
				.add("targetDate", targetDate)
				.add("weight", weight)
				.add("fishNo", fishNo)
				.add("resultsWeight", resultsWeight)
				.add("resultsEconFCR", resultsEconFCR)
				.add("resultsBiolFCR", resultsBiolFCR)
				.add("resultsMortality", resultsMortality)
				.add("resultsGraphData", resultsGraphData)
				.toString();
	}
}
