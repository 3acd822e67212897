/*
 * Tests the executor through a subclass that fills every table with a single temperature and fixed
 * rates. Each test builds a TableExecutor, runs it, and checks either the daily records the
 * listener collects or the results written back into the scenario. The last test checks the three
 * entry orderings on their own, without running anything.
 */
package gr.i2s.fishgrowth.Simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import gr.i2s.fishgrowth.model.Fcr;
import gr.i2s.fishgrowth.model.Mortality;
import gr.i2s.fishgrowth.model.Scenario;
import gr.i2s.fishgrowth.model.Sfr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Queue;

import org.junit.Test;

public class ExecutorTest {

	/**
	 * The temperature table and all three rate tables use this one key, so every day's temperature
	 * finds its rates.
	 */
	private static final int TEMPERATURE= 20;

	/** A caller's executor: one temperature on every day, the given feeding rates, FCR rate 0.012, mortality 0.0015. */
	static class TableExecutor extends Executor {

		/**
		 * The number of days to put in the temperature table; the scenario's target date is
		 * derived from the same count.
		 */
		private final int days;
		private final RangeMap<Double,Double> sfr;

		TableExecutor(int days, RangeMap<Double,Double> sfr) {
			super(scenario(days));
			this.days= days;
			this.sfr= sfr;
		}

		/**
		 * GregorianCalendar is lenient, so 30 + day rolls over: a day of 32 becomes 1 January
		 * 2027.
		 */
		@Override
		protected void beforeRun() {
			for (int day= 0; day < days; day++) {
				temperatureTable.put(new GregorianCalendar(2026, Calendar.DECEMBER, 30 + day).getTimeInMillis(), TEMPERATURE);
			}
			sfrTable.put(TEMPERATURE, sfr);
			fcrTable.put(TEMPERATURE, everyWeight(0.012));
			mortalityTable.put(TEMPERATURE, everyWeight(0.0015));
		}

		/**
		 * The list gathers every batch in arrival order because the listener is registered before
		 * run is called.
		 */
		List<Daily> runForDailies() {
			final List<Daily> dailies= new ArrayList<>();
			addProcessDaiyDataListener(new ProcessDaiyDataListener() {
				public void getForProcessing(Queue<Daily> processData) {
					dailies.addAll(processData);
				}
			});
			run();
			return dailies;
		}
	}

	// 1000 fish of 10 g from 30 Dec 2026 in the afternoon, ending that many days later in the morning
	static Scenario scenario(int days) {
		// The target day 29 + days also rolls over: with 3 days it is 32 December, which is 1
		// January 2027 at 08:00, and the tests expect three daily records.
		Scenario scenario= new Scenario();
		scenario.setStartDate(new GregorianCalendar(2026, Calendar.DECEMBER, 30, 15, 30).getTime());
		scenario.setTargetDate(new GregorianCalendar(2026, Calendar.DECEMBER, 29 + days, 8, 0).getTime());
		scenario.setWeight(10);
		scenario.setFishNo(1000);
		return scenario;
	}

	/**
	 * Range.all matches every weight, negative ones included, so the rate never depends on the
	 * fish's size.
	 */
	static RangeMap<Double,Double> everyWeight(double rate) {
		return ImmutableRangeMap.of(Range.<Double>all(), rate);
	}

	@Test
	public void simulationWritesResultsAndGraphDataIntoTheScenario() {
		TableExecutor executor= new TableExecutor(3, everyWeight(0.02));
		executor.run();
		// The executor keeps the very scenario built by scenario(days), so the results can be read
		// from it after run.
		Scenario scenario= executor.mScenario;

		// day one: 1 dead, 10 g x 999 x 0.02 = 199.8 food, 0.2 / 1.2 growth
		Executor.Daily first= executor.dailyResults.peek();
		assertEquals(1, first.dead.intValue());
		assertEquals(199.8, first.food, 1e-9);
		assertEquals(0.2 / 1.2, first.growth, 1e-9);

		assertEquals(10.5083796, scenario.getResultsWeight(), 1e-6);
		assertEquals(1.2767600, scenario.getResultsEconFCR(), 1e-6);
		assertEquals(1.3640112, scenario.getResultsBiolFCR(), 1e-6);
		assertEquals(0.3, scenario.getResultsMortality(), 1e-9);
		// The first section has one weight per day from the start day, beginning at 10.00; the
		// second starts on the second day with two values each; the third is grouped by month as
		// month-year.
		assertEquals("{c:[{v: '30/12/26'}, {v: 10.00}]},{c:[{v: '31/12/26'}, {v: 10.17}]},{c:[{v: '01/01/27'}, {v: 10.34}]},"
				+ "gri2sbbridge{c:[{v: '31/12/26'}, {v: 3.19}, {v: 2.75}]},{c:[{v: '01/01/27'}, {v: 2.22}, {v: 2.00}]},"
				+ "gri2sbbridge{c:[{v: '12-2026'}, {v: 0.40}]},{c:[{v: '1-2027'}, {v: 0.21}]},",
				scenario.getResultsGraphData());
	}

	@Test
	public void listenerGetsOneDailyADayWithTheWeightFromBeforeThatDaysGrowth() {
		List<Executor.Daily> dailies= new TableExecutor(3, everyWeight(0.02)).runForDailies();

		assertEquals(3, dailies.size());
		// Each record is dated at midnight of its day, even though the scenario starts at 15:30.
		assertTrue(dailies.get(0).toString(), dailies.get(0).toString().contains("date=20261230-0"));
		assertEquals(10.0, dailies.get(0).mab, 1e-9);
		// The second day's weight is the first day's weight plus its growth, so each record shows
		// the weight before that day's growth.
		assertEquals(10.0 + dailies.get(0).growth, dailies.get(1).mab, 1e-9);
		assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 1).getTime(), dailies.get(2).date.getTime());
	}

	@Test
	public void feedingRateFollowsTheWeightRangeAndZeroMeansNoFoodNorGrowth() {
		RangeMap<Double,Double> byWeight= ImmutableRangeMap.<Double,Double>builder()
				.put(Range.closedOpen(0.0, 10.1), 0.02)
				.put(Range.atLeast(10.1), 0.01)
				.build();
		List<Executor.Daily> dailies= new TableExecutor(2, byWeight).runForDailies();
		// The first day's weight is 10, below 10.1, so the rate 0.02 is reported as 2.0; after 0.2
		// / 1.2 of growth the weight is about 10.167, at least 10.1, so the next rate is 0.01,
		// reported as 1.0.
		assertEquals(2.0, dailies.get(0).sfr, 1e-9);
		assertEquals(1.0, dailies.get(1).sfr, 1e-9);

		TableExecutor starved= new TableExecutor(3, everyWeight(0.0));
		dailies= starved.runForDailies();
		assertEquals(0.0, dailies.get(2).food, 0);
		assertEquals(10.0, starved.mScenario.getResultsWeight(), 0);
		assertEquals(0.0, starved.mScenario.getResultsBiolFCR(), 0);
		// With no growth, both sections after the first are empty, so the data ends with two
		// markers back to back.
		assertTrue(starved.mScenario.getResultsGraphData().endsWith("}]},gri2sbbridgegri2sbbridge"));
	}

	@Test
	public void orderingsSortByTemperatureAscendingThenFromWeightDescending() {
		// An empty scenario is enough here because only the ordering fields are used.
		Executor executor= new Executor(new Scenario());
		assertSorts(executor.fcrByTempWeight, entry(new Fcr(), 10, 1), entry(new Fcr(), 20, 50), entry(new Fcr(), 20, 5));
		assertSorts(executor.sfrByTempWeight, entry(new Sfr(), 10, 1), entry(new Sfr(), 20, 50), entry(new Sfr(), 20, 5));
		assertSorts(executor.mortalityByTempWeight,
				entry(new Mortality(), 10, 1), entry(new Mortality(), 20, 50), entry(new Mortality(), 20, 5));
	}

	/**
	 * Reversing the expected list and sorting it must restore that list. With three entries this
	 * checks ascending temperature, and for equal temperatures the higher starting weight first,
	 * 50 before 5.
	 */
	@SafeVarargs
	private static <T> void assertSorts(Ordering<T> ordering, T... sorted) {
		List<T> expected= Arrays.asList(sorted);
		assertEquals(expected, ordering.sortedCopy(Lists.reverse(expected)));
	}

	/**
	 * Sets both keys on any of the three entry types; any other type reaches the Mortality cast
	 * and throws ClassCastException.
	 */
	private static <T> T entry(T entry, long temperature, double fromWeight) {
		if (entry instanceof Fcr) {
			((Fcr) entry).setTemperature(temperature);
			((Fcr) entry).setFromWeight(fromWeight);
		} else if (entry instanceof Sfr) {
			((Sfr) entry).setTemperature(temperature);
			((Sfr) entry).setFromWeight(fromWeight);
		} else {
			((Mortality) entry).setTemperature(temperature);
			((Mortality) entry).setFromWeight(fromWeight);
		}
		return entry;
	}
}
