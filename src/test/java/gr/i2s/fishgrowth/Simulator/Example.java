/*
 * Runs a two-month scenario end to end as a runnable program. Before the run, beforeRun fills the
 * executor's inherited temperature table and its three rate tables. The listener then prints each
 * batch of daily records as it arrives. After run returns, main prints the scenario, whose result
 * fields the run has set.
 */
package gr.i2s.fishgrowth.Simulator;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import gr.i2s.fishgrowth.model.Scenario;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Queue;

/** Runs a scenario the way a caller does: 1000 fish of 10 g from 1 March to 30 April 2027. */
public class Example extends Executor {

	public Example(Scenario scenario) {
		super(scenario);
	}

	// 16 degrees in March and 20 in April; below 15 g the fish eat and die at other rates than above
	@Override
	protected void beforeRun() {
		// MONTH becomes MAY once the day rolls past 30 April, which ends the loop; each key is
		// that day's local midnight in milliseconds.
		for (Calendar day= new GregorianCalendar(2027, Calendar.MARCH, 1); day.get(Calendar.MONTH) <= Calendar.APRIL; day.add(Calendar.DATE, 1)) {
			temperatureTable.put(day.getTimeInMillis(), day.get(Calendar.MONTH) == Calendar.MARCH ? 16 : 20);
		}
		// Each table maps a temperature to a weight range map, so a rate is looked up by the day's
		// temperature first and then by the fish weight.
		sfrTable.put(16, byWeight(0.02, 0.015));
		sfrTable.put(20, byWeight(0.025, 0.02));
		fcrTable.put(16, byWeight(0.012, 0.013));
		fcrTable.put(20, byWeight(0.011, 0.012));
		mortalityTable.put(16, byWeight(0.002, 0.001));
		mortalityTable.put(20, byWeight(0.003, 0.0015));
	}

	/**
	 * The ranges are closed-open at 15, so a fish of exactly 15 g takes the second rate; a
	 * negative weight matches no range.
	 */
	private static RangeMap<Double,Double> byWeight(double below15, double from15) {
		RangeMap<Double,Double> rates= TreeRangeMap.create();
		rates.put(Range.closedOpen(0.0, 15.0), below15);
		rates.put(Range.atLeast(15.0), from15);
		return rates;
	}

	public static void main(String[] args) {
		Scenario scenario= new Scenario();
		scenario.setStartDate(new GregorianCalendar(2027, Calendar.MARCH, 1).getTime());
		scenario.setTargetDate(new GregorianCalendar(2027, Calendar.APRIL, 30).getTime());
		scenario.setWeight(10);
		scenario.setFishNo(1000);

		Example example= new Example(scenario);
		// The listener must be added before run to see any batch; it receives a queue of daily
		// records, not one record at a time.
		example.addProcessDaiyDataListener(new ProcessDaiyDataListener() {
			public void getForProcessing(Queue<Daily> processData) {
				for (Daily daily : processData) {
					System.out.println(daily);
				}
			}
		});
		example.run();
		System.out.println(scenario);
	}
}
