/*
 * Searches for a low-cost vector of values using an OptimizationContext's cost function. run
 * starts from a random feasible point, then on each pass changes one dimension at a time by a
 * relative step and clips the result with adjustX. A change that lowers the cost is kept and its
 * step grows; one that raises it is undone and its step reverses and shrinks. The search ends when
 * the cost reaches 0, after maxIterations passes, or once stop is called; getOptimal returns the
 * best point found.
 */
package com.norsavia.components.sisompc;

import com.norsavia.utils.Randomizer;

public class DesignOfExperimentsOptimizer implements Runnable 
{
	private final OptimizationContext context;	
	private final int maxIterations;
	private final double maxVelocity;
	private final double learningFactor;
	private double[] optimal;
	private double optimalCost;
	private boolean stopOpt;

	public DesignOfExperimentsOptimizer( OptimizationContext context, int maxIterations, double maxVelocity, double learningFactor )
	{
		this.context = context;
		this.maxIterations = maxIterations;
		this.maxVelocity = maxVelocity;
		this.learningFactor = learningFactor;
		stopOpt = false;
	}
	
	public double[] getOptimal() {
		return optimal;
	}

	public void stop() {
		stopOpt = true;
	}


    @Override
	public void run()
	{
		optimal = new double[context.getDim()];
		context.randomizeX( optimal );
		optimalCost = context.getCost( optimal );

		double[] exper = new double[optimal.length];
		System.arraycopy( optimal, 0, exper, 0, optimal.length );
		
		double[] lastChangeVector = new double[optimal.length];
		for ( int i = 0; i < lastChangeVector.length; i++ )
		{
			lastChangeVector[i] = Randomizer.getInstance().Uniform( -maxVelocity, maxVelocity );
			if (lastChangeVector[i] == 0) lastChangeVector[i] = 0.01;	// So it switches to the other side...
		}
				
		int iter = 0;
		while ( optimalCost > 0 && iter < maxIterations && !stopOpt )
		{
			iter++;
			for ( int i = 0; i < optimal.length; i++ )
			{
				// The step is proportional to the current value: 50 with a factor of 0.1 becomes
				// 55, and a value of 0 never moves.
				exper[i] += exper[i] * lastChangeVector[i];
				context.adjustX(exper);
				double newCost = context.getCost(exper);
				if ( newCost > optimalCost )
				{
					// We stepped too far.  We have to slow down and go back
					lastChangeVector[i] *= -learningFactor;
					// Go back to the old value for this dimension
					System.arraycopy( optimal, 0, exper, 0, optimal.length );	
				}
				else if ( newCost < optimalCost )
				{
					// We found a better value.  Increase the vector amount.
				    lastChangeVector[i] *= (1.0+learningFactor);
	                System.arraycopy( exper, 0, optimal, 0, optimal.length );
	                optimalCost = newCost;
				}
			}
		}
	}
	
}
