/*
 * Static factory that builds the two kinds of timer spec as private implementations, so callers
 * only ever see the PmTimerSpec interfaces. A deadline spec holds one due date. A repeating spec
 * holds start and end dates, a repeat count and an interval, and the factory checks the count and
 * interval before it constructs one. Each implementation reports its own Type constant and prints
 * its fields in toString.
 */
package com.tibco.pvm.services.action.timed;

import com.tibco.pvm.services.action.timed.specs.PmDeadlineTimerSpec;
import com.tibco.pvm.services.action.timed.specs.PmRepeatingTimerSpec;

import java.util.Date;

public class PmTimerSpecs {
    private PmTimerSpecs() {
    }

    /**
     * The due date is stored as given, with no null check.
     */
    public static PmTimerSpec newDeadlineTimerSpec(Date dueTime) {
        return new PmDeadlineTimerSpecImpl(dueTime);
    }

    public static PmRepeatingTimerSpec newRepeatingTimerSpec(Date startTime, Date endTime, int repeatCount, long repeatInterval) {
        // Counts below REPEAT_INDEFINITELY (-1) are rejected, so -2 throws, while -1 and every
        // count from 0 upward pass.
        if (repeatCount < PmRepeatingTimerSpec.REPEAT_INDEFINITELY) throw new IllegalArgumentException("Repeat Count must be > 0 or " + "REPEAT_INDEFINITELY");
        // A zero or negative interval throws, and the start and end dates are not checked at all.
        if (repeatInterval <= 0) throw new IllegalArgumentException("Repeat Interval must be > 0");
        return new PmRepeatingTimerSpecImpl(startTime, endTime, repeatCount, repeatInterval);
    }

    private static class PmDeadlineTimerSpecImpl implements PmDeadlineTimerSpec {
        private final Date dueDate;

        private PmDeadlineTimerSpecImpl(Date dueDate) {
            this.dueDate = dueDate;
        }

        @Override
        public Type getType() {
            return Type.DEADLINE;
        }

        @Override
        public Date getDueDate() {
            return dueDate;
        }

        @Override
        public String toString() {
            return String.format("TimerSpec[DueTime: %s]", dueDate);
        }
    }

    private static class PmRepeatingTimerSpecImpl implements PmRepeatingTimerSpec {
        private final long repeatInterval;
        private final Date startDate;
        private final Date endDate;
        private final int repeatCount;

        PmRepeatingTimerSpecImpl(Date startDate, Date endDate, int repeatCount, long repeatInterval) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.repeatCount = repeatCount;
            this.repeatInterval = repeatInterval;
        }

        @Override
        public Type getType() {
            return Type.REPEATING;
        }

        @Override
        public Date getStartDate() {
            return startDate;
        }

        @Override
        public Date getEndDate() {
            return endDate;
        }

        @Override
        public int getRepeatCount() {
            return repeatCount;
        }

        @Override
        public long getRepeatInterval() {
            return repeatInterval;
        }

        @Override
        public String toString() {
            // -1 prints as INDEFINITE and any other count prints as its number, so a count of 5
            // gives "Repeat Count: 5".
            String rcStr = (repeatCount == -1) ? "INDEFINITE" : String.valueOf(repeatCount);
            return String.format("TimerSpec[StartTime: %s, EndTime: %s, Repeat Count: %s, Repeat Interval: %d]",
                    startDate, endDate, rcStr , repeatInterval);
        }
    }
}
