package com.norsavia.components.sisompc;

import com.norsavia.models.FOPDT.SISOModel;
import com.norsavia.optimizers.pso.Eval;
import com.norsavia.utils.Randomizer;

/**
 * The cost function for one SISO model. A candidate x holds one MV value per horizon step plus one
 * value for the final step.
 */
public class OptimizationContext implements Eval
{
	private final SISOModel model;
	private final int[] timeHorizonSteps;
	
	private final double mvCurrentValue;
	private final double mvDeadband;
	private final double[] mvMaxStepChange;
	private final double mvMin;
	private final double mvMax;
	private final double mvRange;
	
	private final double cvCurrentValue;
	private final double cvMin;
	private final double cvMax;
	private final double cvRange;
	
	private final int cvObjType;
	private final double cvObjParam1;
	private final double cvObjParam2;
	
	private final long[] trajTime;
	
	public OptimizationContext( SISOModel model, int[] timeHorizon, double mvValue, double mvDeadband, double mvMaxRoC, double mvMin, double mvMax, double cvValue, int cvObjType, double cvObjParam1, double cvObjParam2 ) {
		this.model = model;
		this.timeHorizonSteps = timeHorizon;
		
		// This has one entry per horizon step plus the final one. With steps {10, 20} and a rate
		// of 0.5 it becomes {5, 10, 0}.
		mvMaxStepChange = new double[timeHorizonSteps.length+1];
		
		mvCurrentValue = mvValue;
		for( int i = 0; i < timeHorizonSteps.length; i++ ) {
			mvMaxStepChange[ i ] = mvMaxRoC * timeHorizonSteps[i];
		}
		// Don't change the last step, use the previous value
		mvMaxStepChange[timeHorizonSteps.length] = 0;
		
		this.mvDeadband = mvDeadband;
		this.mvMin = mvMin;
		this.mvMax = mvMax;
		this.mvRange = mvMax-mvMin;
		
		cvCurrentValue = cvValue;
		cvMin = model.getOutputMin();
		cvMax = model.getOutputMax();
		cvRange = cvMax - cvMin;
		
		this.cvObjType = cvObjType;
		this.cvObjParam1 = cvObjParam1;
		this.cvObjParam2 = cvObjParam2;
		
		// Build the trajectory timing: each entry is the end of one time horizon step (in ms, cumulative from now),
		// and the last entry is a projection past the model's time constant and dead time.
		long curTime = System.currentTimeMillis();
		// With steps {10, 20}, time constant 5 and dead time 2, the entries are now+10000,
		// now+30000 and now+42000 ms.
		trajTime = new long[timeHorizonSteps.length+1];
		for ( int i = 0; i < timeHorizonSteps.length; i++ ) {
			trajTime[i] = curTime + timeHorizonSteps[i]*1000;
			curTime = trajTime[i];
		}
		// The last step extends out by twice the time constant plus the dead time
		trajTime[trajTime.length-1] = curTime + (long)(model.getConfig().getTimeConstant()*2.0*1000) + (long)(model.getConfig().getDeadTime()*1000);
	}

	public SISOModel getSISOModel() {
		return model;
	}
	
	public long[] getTrajectorTimeSteps() {
		return trajTime;
	}

	/**
	 * Each step's bounds are centred on the value chosen for the previous step and then clipped to
	 * [mvMin, mvMax]. This chains the rate limit along the trajectory.
	 */
	public void randomizeX(double[] x) {
		double mvInPrevStep = mvCurrentValue;
		
		for (int i=0; i<x.length; i++ ) {
			double min = mvInPrevStep - mvMaxStepChange[i];
			double max = mvInPrevStep + mvMaxStepChange[i];
			
			if ( min < mvMin ) min = mvMin;
			if ( max > mvMax ) max = mvMax;
			
			if ( mvDeadband > 0 ) {
				// If there is a deadband, we have to randomize over steps.
				// randomize over 0 to however many steps... bump that up by the steps size and the min value, and 
				// that's the the resolved value.
				double steps = ( max - min ) / mvDeadband;
				double tmp = Math.floor( Randomizer.getInstance().Uniform(0,steps) );
				x[i] = min + (tmp * mvDeadband);
				// Don't also clip....
			}
			else {
				x[i] = Randomizer.getInstance().Uniform(min,max);
			}
			
			mvInPrevStep = x[i];
		}
	}

	/**
	 * Applies the same bounds as randomizeX, but by clipping. Clipping an earlier step also moves
	 * the centre of every later step.
	 */
	public void adjustX(double[] x) {
		double mvInPrevStep = mvCurrentValue;

		for (int i = 0; i < x.length; i++) {
			double min = mvInPrevStep - mvMaxStepChange[i];
			double max = mvInPrevStep + mvMaxStepChange[i];

			if (min < mvMin)
				min = mvMin;
			if (max > mvMax)
				max = mvMax;
			
			// Clip to the bounds
			if ( x[i] < min )
				x[i] = min;
			if ( x[i] > max )
				x[i] = max;
			
			mvInPrevStep = x[i];
		}
	}

	/**
	 * Returns the single cost of the candidate wrapped in an array.
	 */
	public double[] getCosts(double[] x)
	{
		return new double[]{ getCost( x ) };
	}
	
	/**
	 * Each point is scaled by the CV output range. For example, with a range of 0 to 100, Maximize
	 * with y = 75 adds 0.25.
	 */
	public double getCost(double[] x) {
		try {
			double[] y = model.predict( trajTime, x );
			
			double cost = 0;
			switch( cvObjType ) {
				case ControlledVariable.OBJECTIVE_TYPE_MAXIMIZE :
					for( int i = 0; i < y.length; i++ ) {
						cost += 1.0-((y[i]-cvMin)/cvRange);
					}	
					break;
				case ControlledVariable.OBJECTIVE_TYPE_MINIMIZE :
					for( int i = 0; i < y.length; i++ ) {
						cost += ((y[i]-cvMin)/cvRange);
					}					
					break;
				case ControlledVariable.OBJECTIVE_TYPE_SETPOINT :
					for( int i = 0; i < y.length; i++ ) {
						cost += Math.abs(y[i]-cvObjParam1)/cvRange;
					}
					break;
				// A point inside [param1, param2] adds nothing.
				case ControlledVariable.OBJECTIVE_TYPE_RANGE :
					for( int i = 0; i < y.length; i++ ) {
						if ( y[i] < cvObjParam1 ) {
							cost += ((cvObjParam1-y[i])/cvRange);
						}
						else if (y[i] > cvObjParam2 ) {
							cost += ((y[i]-cvObjParam2)/cvRange);
						}
					}
					break;
			}
						
			// Objective type None or an unknown type leaves the cost at 0, which ends the
			// optimizer's loop at once.
			return cost;
		} catch( Exception ex ) {}
		// Any prediction failure returns the largest cost, so such a candidate is never adopted as
		// better.
		return Double.MAX_VALUE;
	}

    @Override
	public int getDim() {
		return timeHorizonSteps.length+1;
	}

    /**
     * Every dimension gets the same bounds. The per-step rate limit is applied only in randomizeX
     * and adjustX.
     */
    @Override
	public double getXMin(int index) {
		return mvMin;
	}

    @Override
	public double getXMax(int index) {
		return mvMax;
	}
	
	
}
