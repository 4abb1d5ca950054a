/*
 * Keeps a sliding history of input and output samples and reports steady state when both stayed
 * within twice their deadbands over that history. Each updateCurrentValue call appends a sample,
 * trims the history by age and then to at most 500 entries, and recomputes the flag that
 * isInSteadyState returns.
 */
package com.norsavia.components.sisompc;

import java.util.LinkedList;

public class SteadyStateStatistics {

    private final double inputDeadband;
    private final double outputDeadband;
    private final long steadyStatePeriod;

    private boolean inSteadState;

    class HistElement {
        public long time;
        public double input;
        public double output;
    }

    private final LinkedList<HistElement> history = new LinkedList<>();

    public SteadyStateStatistics(long steadyStatePeriodSec, double inDeadband, double outDeadband) {

        this.steadyStatePeriod = steadyStatePeriodSec;
        this.inputDeadband = inDeadband;
        this.outputDeadband = outDeadband;

        this.inSteadState = false;
    }


    public void updateCurrentValue(long time, double input, double output) {

        HistElement data = new HistElement();
        data.input = input;
        data.output = output;
        data.time = time;

        history.add(data);

        // The period is in seconds and times in milliseconds. With a 60 s period and time 100000,
        // samples before 40000 are removed.
        long purgeTime = time - steadyStatePeriod * 1000;
        while ((!history.isEmpty()) && (history.getFirst().time < purgeTime))
            history.removeFirst();

        // Limit the number of elements as well
        while (history.size() > 500)
            history.removeFirst();

        double iMin = Double.MAX_VALUE, iMax = -Double.MAX_VALUE, oMin = Double.MAX_VALUE, oMax = -Double.MAX_VALUE;
        for (HistElement ele : history) {
            if (ele.input < iMin)
                iMin = ele.input;
            if (ele.input > iMax)
                iMax = ele.input;
            if (ele.output < oMin)
                oMin = ele.output;
            if (ele.output > oMax)
                oMax = ele.output;
        }

        // The test is strict: with inDeadband 0.5, an input spread of 0.9 counts as steady, but
        // 1.0 does not.
        inSteadState = (iMax - iMin < inputDeadband * 2.0) && (oMax - oMin < outputDeadband * 2.0);
    }


    public boolean isInSteadyState() {
        return inSteadState;
    }


}
