package com.norsavia.components.optimizer;

import com.norsavia.optimizers.pso.MOSwarm;
import com.norsavia.optimizers.pso.ParetoMember;

import java.util.ArrayList;
import java.util.Arrays;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Convenient container for Pareto optimization data that may be obtained from
 * either a pre-saved *.csv file or directly from a live {@link MOSwarm}
 * 
 */
public class ParetoDisplayData {

    /**
     * Names for cost function metrics, indexed as {@code names[costIndex]}
     */
    String[] names;
    
    /**
     * Numerical values for all known cost function metrics on all Pareto front
     * members, indexed as {@code costs[paretoMemberIndex][costIndex]}
     */
    double[][] costs;
    
    /**
     * Obtains a {@link ParetoDisplayData} object from an optimization that is
     * currently running using a {@link MOSwarm}. The costs of every archive
     * member are stored, followed by the costs of the chosen solution as the
     * last row.
     *
     * @param ctx
     *            An {@link OptimizationContext} associated with the current
     *            {@link MOSwarm}
     * @param distancePenalty
     *            Not used when building the display data
     * @param customCost
     *            Not used when building the display data
     * @param emphasisMode
     *            A value of 0 chooses the archive's balanced solution; any
     *            other value chooses a manually defined solution using
     *            {@code emphasisWeight} and {@code secondTarget}
     * @param emphasisWeight
     *            The emphasis passed on when choosing a manually defined
     *            solution
     * @param secondTarget
     *            The name of the optimization target (selected from names
     *            provided by
     *            {@link OptimizationContext#getParetoTargetNames()}) used when
     *            choosing a manually defined solution
     */
    public ParetoDisplayData(OptimizationContext ctx, boolean distancePenalty, boolean customCost,
            int emphasisMode, double emphasisWeight, String secondTarget) {
        MOSwarm swarm = (MOSwarm) ctx.getSwarm();
        // Copied, so later changes to the context's array do not alter these labels.
        names = Arrays.copyOf(ctx.getParetoTargetNames(),
                ctx.getParetoTargetNames().length);
        // One row per archive member plus a final row for the chosen solution: 10 members give 11
        // rows, with row 10 the chosen one. The inner arrays allocated here are replaced by those
        // from populateParetoCosts, so their width is not kept.
        costs = new double[swarm.getArchive().getMembers().size() + 1][names.length];
        for (int i = 0; i < swarm.getArchive().getMembers().size(); i++) {
            ParetoMember member = swarm.getArchive().getMembers().get(i);
            costs[i] = ctx.populateParetoCosts(member);
        }

        ParetoMember member;
        if (emphasisMode == 0)
            member = swarm.getArchive().getBalancedSolution();
        else
            member = swarm.getArchive().getManuallyDefinedSolution(
                    emphasisWeight,
                    ctx.getTargetNameIndex(secondTarget));
        // Must be the last row, because getDataSet reads the last row as the chosen solution.
        costs[costs.length - 1] = ctx.populateParetoCosts(member);
    }

    /**
     * Obtains a {@link ParetoDisplayData} object from a previously saved
     * {@code .csv} file.
     *
     * @param names
     *            Labels for the cost function metrics, obtained from the
     *            column names of the {@code .csv} file
     * @param costs
     *            Data for the cost function metrics on all Pareto front solution
     *            sets, with the last solution being used as the chosen design,
     *            indexed as {@code costs[paretoMemberIndex][costIndex]}
     */
    public ParetoDisplayData(String[] names, double[][] costs) {
        // Stored as given, not copied, so later changes by the caller show up here. costs needs at
        // least one row, and its last row is the chosen solution.
        this.names = names;
        this.costs = costs;
    }

    /**
     * Takes a {@link ParetoDisplayData} object and generates a
     * {@link XYSeriesCollection} for ease of plotting
     *
     * @param target1
     *            The cost function to be mapped to the plot's X-axis
     * @param target2
     *            The cost function to be mapped to the plot's Y-axis
     * 
     * @return The {@link XYSeriesCollection} that corresponds to the desired
     *         target axes
     */
    public XYSeriesCollection getDataSet(String target1, String target2) {
        XYSeriesCollection dataSet = new XYSeriesCollection();
        XYSeries front = new XYSeries("Pareto Front");
        ArrayList<String> namesList = new ArrayList<>();
        namesList.addAll(Arrays.asList(names));
        // Both targets must appear in names; indexOf returns -1 for a missing one.
        int c1Ind = namesList.indexOf(target1);
        int c2Ind = namesList.indexOf(target2);
        // Every row is plotted, including the last, so the chosen solution also appears as a front
        // point.
        for (double[] pair : costs)
            front.add(pair[c1Ind], pair[c2Ind]);
        XYSeries best = new XYSeries("Chosen Solution");
        best.add(costs[costs.length - 1][c1Ind], costs[costs.length - 1][c2Ind]);
        // Added first so it is series 0; GetParetoPlot picks its marker shapes by this order.
        dataSet.addSeries(best);
        dataSet.addSeries(front);

        return dataSet;
    }
}
