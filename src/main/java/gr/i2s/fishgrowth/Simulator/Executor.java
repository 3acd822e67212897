/*
 * Runs a day-by-day fish growth simulation for one scenario and writes summary figures and chart
 * data back onto that scenario. run() calls the empty beforeRun and afterRun hooks around
 * simulate, which reads a per-day temperature table and three tables that map a temperature to a
 * range map from fish weight to a rate. Each simulated day becomes a Daily record queued in date
 * order, and the next day starts as a copy of it. After the loop, totals are set on the scenario,
 * chart rows are built from the queue, and registered listeners receive the same queue.
 */
package gr.i2s.fishgrowth.Simulator;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Ordering;
import com.google.common.collect.RangeMap;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import gr.i2s.fishgrowth.model.Fcr;
import gr.i2s.fishgrowth.model.Mortality;
import gr.i2s.fishgrowth.model.Scenario;
import gr.i2s.fishgrowth.model.Sfr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

@SuppressWarnings({"serial" , "rawtypes"})
public class Executor {
 
	final private static Log LOG = LogFactoryUtil.getLog(Executor.class);

    // Pattern used only for the dates in Daily.toString and the trace log lines.
    final protected SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-Hms-S");

    // by temperature ascending, then by starting weight descending
    protected Ordering<Fcr> fcrByTempWeight = new Ordering<Fcr>() {
        public int compare(Fcr left, Fcr right) {
            int result= Longs.compare(left.getTemperature(), right.getTemperature());
            if (result==0) {
                // Negating the weight comparison puts the heaviest starting weight first within
                // one temperature.
                result = -Doubles.compare(left.getFromWeight(), right.getFromWeight());
            }
            return result;
        }
    };

    // by temperature ascending, then by starting weight descending
    protected Ordering<Sfr> sfrByTempWeight = new Ordering<Sfr>() {
        public int compare(Sfr left, Sfr right) {
            int result= Longs.compare(left.getTemperature(), right.getTemperature());
            if (result==0) {
                result = -Doubles.compare(left.getFromWeight(), right.getFromWeight());
            }
            return result;
        }
    };

    // by temperature ascending, then by starting weight descending
    protected Ordering<Mortality> mortalityByTempWeight = new Ordering<Mortality>() {
        public int compare(Mortality left, Mortality right) {
            int result= Longs.compare(left.getTemperature(), right.getTemperature());
            if (result==0) {
                result = -Doubles.compare(left.getFromWeight(), right.getFromWeight());
            }
            return result;
        }
    };



	// One day's state. A record is queued, and then a copy of it becomes the next day's starting
	// point.
	public class Daily {

		/**
		 * Each field is unboxed, so every field of other must be non-null; simulate sets all of
		 * them before copying. The date is copied into this record's own Calendar so the queued
		 * record is not changed when the next day's date is set.
		 */
		public Daily(Daily other) {
			this();
			this.date.setTime(new Date(other.date.getTimeInMillis()));
			this.temperature = new Integer(other.temperature.intValue());
			this.mab = new Double(other.mab.doubleValue());
			this.fishcount = new Integer(other.fishcount.intValue());
			this.dead = new Integer(other.dead.intValue());
			this.deadBM = new Double(other.deadBM.doubleValue());
			this.food = new Double(other.food.doubleValue());
			this.growth = new Double(other.growth.doubleValue());
			this.fcr = new Double(other.fcr.doubleValue());
			this.sfr = new Double(other.sfr.doubleValue());
			this.fcrBiol = new Double(other.fcrBiol.doubleValue());
			this.fcrEcon = new Double(other.fcrEcon.doubleValue());
		}

		public Daily() {
		}

		public Calendar date = Calendar.getInstance();
		public Integer temperature;
		public Double mab;
		public Integer fishcount;
		public Integer dead;
		public Double deadBM;
		public Double food;
		public Double growth;
		public Double fcr;
		public Double sfr;
		public Double fcrBiol;
		public Double fcrEcon;

		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("date", FULL_DATE_FORMAT.format(date.getTime()))
					.add("temperature", temperature)
					.add("mab", mab)
					.add("fishcount", fishcount)
					.add("dead", dead)
					.add("deadBM", deadBM)
					.add("food", food)
					.add("growth", growth)
					.add("fcr", fcr)
					.add("sfr", sfr)
					.add("fcrBiol", fcrBiol)
					.add("fcrEcon", fcrEcon)
					.toString();
		}
	}

	protected final Scenario mScenario;
	protected final Map<Integer,RangeMap<Double,Double>> fcrTable;
	protected final Map<Integer,RangeMap<Double,Double>> sfrTable;
	protected final Map<Integer,RangeMap<Double,Double>> mortalityTable;
	protected final Map<Long,Integer> temperatureTable;
	// Only printed by toString in this class.
	protected final Integer modelTemperature[] = new Integer[24];

	// One Daily per simulated day, from start date to target date inclusive, in date order.
	protected final Queue<Daily> dailyResults;


    public Executor(Scenario scenario) {
		mScenario= scenario;
		// All tables start empty. simulate needs them filled before it runs, or a lookup returns
		// null and unboxing throws a NullPointerException.
		fcrTable= new HashMap();
		sfrTable= new HashMap();
		mortalityTable= new HashMap();
		temperatureTable= new HashMap();
		dailyResults= new LinkedList<>();
    }

	public void run() {
		beforeRun();
		simulate();
		afterRun();
	}

	protected void beforeRun() {
	}

	protected void afterRun() {
	}

	@Override
    public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("mScenario", mScenario)
				.add("fcrTable", fcrTable)
				.add("sfrTable", sfrTable)
				.add("mortalityTable", mortalityTable)
				.add("temperatureTable", temperatureTable)
				.add("modelTemperature", Arrays.deepToString(new Object[]{modelTemperature}))
				.add("dailyResults", Arrays.deepToString(new Object[]{dailyResults}))
				.toString();
	}

	/**
	 * Simulates the growth day by day from the start date up to the target date
	 * and stores the results and the graph data in the scenario.
	 */
	private void simulate() {
		long start= System.currentTimeMillis();

        
		// Both dates are cut to midnight so each day's millis match the keys of temperatureTable.
		Calendar calStartDate= Calendar.getInstance();
		calStartDate.setTime(mScenario.getStartDate());
		calStartDate.set(Calendar.HOUR_OF_DAY, 0);
		calStartDate.set(Calendar.MINUTE, 0);
		calStartDate.set(Calendar.SECOND, 0);
		calStartDate.set(Calendar.MILLISECOND, 0);

		Calendar calTargetDate= Calendar.getInstance();
		calTargetDate.setTime(mScenario.getTargetDate());
		calTargetDate.set(Calendar.HOUR_OF_DAY, 0);
		calTargetDate.set(Calendar.MINUTE, 0);
		calTargetDate.set(Calendar.SECOND, 0);
		calTargetDate.set(Calendar.MILLISECOND, 0);


		// just before the loop. Initialise required variables
		Double growthRate;
		Double feedingRate;
		double startingBiomass= mScenario.getWeight() * mScenario.getFishNo();
		double totalFoodBiomass= 0;
		double deadBiomass= 0;
		int deaths= 0;

		if (LOG.isTraceEnabled()) {LOG.trace(String.format("temperatureTable %s", temperatureTable));}
		if (LOG.isTraceEnabled()) {LOG.trace(String.format("sfrTable %s", sfrTable));}
		if (LOG.isTraceEnabled()) {LOG.trace(String.format("fcrTable %s", fcrTable));}

		Daily current= new Daily();
		current.mab= mScenario.getWeight();
		current.fishcount= mScenario.getFishNo();
		// The loop includes the target date; if the target is before the start, no day runs and
		// all result ratios come out 0.
		for (Calendar day = calStartDate; !day.after(calTargetDate); day.add(Calendar.DATE, 1)) {
			if (LOG.isTraceEnabled()) {LOG.trace(String.format("on day [%s] as millis [%s]",FULL_DATE_FORMAT.format(day.getTime()), day.getTimeInMillis()));}

			current.date.setTimeInMillis(day.getTimeInMillis());
			current.dead= 0;
			current.food= 0.0;
			current.growth= 0.0;

			// gather actual data
			Integer temperature= temperatureTable.get(current.date.getTimeInMillis());

			if (LOG.isTraceEnabled()) {LOG.trace(String.format("temperature %s",temperature));}
			if (LOG.isTraceEnabled()) {LOG.trace(String.format("sfr temperature [%s] selection %s",temperature,sfrTable.get(temperature)));}

			current.temperature= temperature;
			// Needs an SFR entry for today's temperature whose weight range contains the current
			// mean weight.
			feedingRate= sfrTable.get(temperature).get(current.mab);
			if (LOG.isTraceEnabled()) {LOG.trace(String.format("sfr on mab [%s] selection %s",current.mab,feedingRate));}
			

			if (LOG.isTraceEnabled()) {LOG.trace(String.format("fcr temperature [%s] selection %s",temperature,fcrTable.get(temperature)));}
			// sfr and fcr are stored as percentages of the looked-up rates.
			current.sfr= feedingRate * 100.0;
			growthRate= fcrTable.get(temperature).get(current.mab);
			if (LOG.isTraceEnabled()) {LOG.trace(String.format("fcr on mab [%s] selection %s",current.mab,growthRate));}
			current.fcr= growthRate * 100.0;

			// Deaths are the mortality rate times fish count, truncated: 0.0015 × 10000 gives 15,
			// while 0.00005 × 10000 gives 0. They are removed before feeding.
			current.dead= (int)(mortalityTable.get(temperature).get(current.mab).doubleValue() * current.fishcount);
			current.deadBM= current.dead * current.mab;
			deaths+= current.dead;
			deadBiomass+= current.deadBM;
			current.fishcount-= current.dead;

			// Food is computed on the survivors: a mean weight of 50, 9985 fish and a rate of 0.02
			// give 9985.
			current.food= current.mab * current.fishcount * feedingRate;
			totalFoodBiomass+= current.food;

			// With zero fish left this is 0.0/0, which gives NaN and carries into growth and mean
			// weight.
			double actualGrowth= current.food / current.fishcount;

			// The growth divisor is the FCR value as a percentage: 1.0 / (0.015 × 100) ≈ 0.667. A
			// rate of 0 or less gives no growth instead of a division by zero.
			current.growth= (growthRate > 0 ? actualGrowth / (growthRate * 100) : 0);

			if (LOG.isTraceEnabled()) {LOG.trace(String.format("adding daily [%s]", current));}

			// Cumulative ratios: all food given so far divided by the biomass gained since the
			// start. The biological ratio first takes the dead biomass off the gain, and either
			// ratio is 0 when its gain is not positive.
			double biomassGain= current.mab * current.fishcount - startingBiomass;
			current.fcrEcon= (biomassGain > 0 ? totalFoodBiomass / biomassGain : 0);
			double sustainableGain= biomassGain - deadBiomass;
			current.fcrBiol= (sustainableGain > 0 ? totalFoodBiomass / sustainableGain : 0);

			dailyResults.add(current);
			Daily previous= current;
			
			// next day starts as a copy of this one, grown by today's growth
			current= new Daily(previous);
			// The queued record keeps the weight at the start of its day; today's growth takes
			// effect on the next day.
			current.mab+= previous.growth;

			if (LOG.isTraceEnabled()) {LOG.trace(String.format("prevDay [%s] curDay [%s]", previous, current));} 
		}
		if (LOG.isDebugEnabled()) {LOG.debug(String.format("final day [%s]", current));}

		if (LOG.isTraceEnabled()) {LOG.trace(String.format("detailed daily results [%s]", dailyResults));}
		// current is the copy made after the last day, so the final weight includes the last day's
		// growth.
		double finalBiomass= current.mab * current.fishcount;

		mScenario.setResultsWeight(current.mab);
		double biomassGain= finalBiomass - startingBiomass;
		mScenario.setResultsEconFCR((biomassGain > 0 ? totalFoodBiomass / biomassGain : 0));
		double sustainableGain= biomassGain - deadBiomass;
		mScenario.setResultsBiolFCR((sustainableGain > 0 ? totalFoodBiomass / sustainableGain : 0));
		// Deaths over the starting fish count; the cast avoids integer division before scaling to
		// a percentage.
		mScenario.setResultsMortality(100 * (deaths / (double)mScenario.getFishNo()));

		SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yy");
		String weightDataRows= "";
		String biolFcrDataRows= "";
		String monthlyBreakDownDataRows= "";

		// Row templates; each row ends with a comma so rows can be appended one after another.
		String weightRow= "{c:[{v: '%s'}, {v: %.2f}]},";
		String fcrRow= "{c:[{v: '%s'}, {v: %.2f}, {v: %.2f}]},";
		String monthRow= "{c:[{v: '%s-%s'}, {v: %.2f}]},";
		// -1 is never a real month, so the first day always starts a new month while monthTotal is
		// still 0 and nothing is emitted.
		int monthKey= -1;
		int yearKey= -1;
		double monthTotal= 0;
		for (Daily daily : dailyResults) {
			String dateStr= sdf.format(daily.date.getTime());
			weightDataRows+= String.format(weightRow, dateStr, daily.mab);
			// Days whose cumulative biological ratio is still 0, because there has been no
			// positive gain yet, are left out of the FCR chart.
			if (daily.fcrBiol > 0) {
				biolFcrDataRows+= String.format(fcrRow, dateStr, daily.fcrBiol, daily.fcrEcon);
			}

			if (monthKey != daily.date.get(Calendar.MONTH) || yearKey != daily.date.get(Calendar.YEAR)) {
				// new month
				if (monthTotal > 0) {
					// Calendar.MONTH is zero-based, so January (0) is labelled 1. The monthly food
					// total is divided by 1000, and months with no food are skipped.
					monthlyBreakDownDataRows+= String.format(monthRow, monthKey + 1, yearKey, monthTotal / 1000.0); 
				}
				monthTotal= 0;
				monthKey= daily.date.get(Calendar.MONTH);
				yearKey= daily.date.get(Calendar.YEAR);
			}
			monthTotal+= daily.food;
		}
		// Flushes the last month, which no later change of month closes.
		if (monthTotal > 0) {
			monthlyBreakDownDataRows+= String.format(monthRow, monthKey + 1, yearKey, monthTotal / 1000.0); 
		}

		// Listeners run in registration order, after all days are computed and before the graph
		// data is stored.
		for (ProcessDaiyDataListener listener : listeners) {
			listener.getForProcessing(dailyResults);
		}

		// The three row sets are joined by a fixed marker so one string carries all three charts.
		mScenario.setResultsGraphData(weightDataRows + "gri2sbbridge" + biolFcrDataRows + "gri2sbbridge" + monthlyBreakDownDataRows);

		long elapsed= System.currentTimeMillis() - start;
		if (LOG.isDebugEnabled()) {LOG.debug(String.format("actual run took [%s] ms",elapsed));}
		if (LOG.isDebugEnabled()) {LOG.debug(String.format("results [%s]",mScenario));}
	}
	
	
	public interface ProcessDaiyDataListener {
		/**
		 * Receives the executor's own queue of day records.
		 */
		public void getForProcessing(Queue<Daily> processData);
	}

	final List<ProcessDaiyDataListener> listeners= new ArrayList<>();

	// Only listeners added before run reaches the end of simulate are called.
	public void addProcessDaiyDataListener(ProcessDaiyDataListener listener){
		listeners.add(listener);
	}

}
