/*
 * Decides whether a lifecycle event should be applied to a process, ignored, or rejected, using
 * only static checks on numeric event and status codes. validateLifeCycleEvent first checks the
 * parent's status when the process is inline, then sends the event code to one private check
 * method. Each check returns false to let the event proceed, returns true to skip it, or throws
 * PmLifeCycleException. acceptsLifeCycleEvent is a separate predicate that never throws. The two
 * shared translators turn codes into readable text for the exception arguments.
 */
package com.tibco.pvm.infra.support.work.impl;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.exceptions.PmLifeCycleException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.log.translators.IpmCodeTranslatorLifeCycleEvent;
import com.tibco.pvm.infra.util.log.translators.IpmCodeTranslatorLifeCycleStatus;
import com.tibco.pvm.util.PmCodeTranslator;

public class IpmLifeCycleValidator {
    /**
     * Stateless and shared across all calls; the translators are used only to build exception
     * arguments, never to make a decision.
     */
    private static final PmCodeTranslator eventTranslator = new IpmCodeTranslatorLifeCycleEvent();
    private static final PmCodeTranslator statusTranslator = new IpmCodeTranslatorLifeCycleStatus();

    private IpmLifeCycleValidator()
    {
        // no instantiation
    }

    /**
     * Return true if the specified lifecycle event should be ignored because the current
     * status already matches the desired status. Throws an exception if the specified
     * event is not valid in the current status.
     *
     * <p>Note: if this process is an inline sub-process, the parent process is also checked for
     * validity, and a PmLifeCycleException is thrown if it is not valid. <p/>
     *
     * @param context
     * @param process
     * @param currentStatus
     * @param eventCode
     * @return boolean true if the specified lifecycle event should not be processed because the
     *          status is already correct
     */
    public static boolean validateLifeCycleEvent(PmContext context, PmProcessInstance process, Short currentStatus, int eventCode) {

        // Starts true, so an event code that matches no case below (for example 128) returns true
        // and is skipped rather than rejected.
        boolean alreadyInThisState = true;

        // The parent check runs before the process's own status is read. A disallowed parent
        // status therefore throws even when the process itself would have skipped the event.
        if (process.isInline(context)) {
            boolean ok = false;
            PmProcessInstance parent = process.getParentProcess(context);
            short parentStatus = parent.getLifeCycleStatus(context);
            // Any event code without a case leaves ok false, so an inline process given such a
            // code always throws 102506.
            switch (eventCode) {
                case 1:
                    ok = parentStatus == 100 || parentStatus == 50;
                    break;
                case 2:
                    ok = parentStatus == 100 || parentStatus == 340 ||
                    								parentStatus == 310;
                    break;
                case 3:
                    ok = parentStatus == 100 || parentStatus == 340;
                    break;
                case 4:
                    ok = parentStatus == 100 || parentStatus == 320;
                    break;
                case 8:
                    ok = parentStatus == 100 || parentStatus == 330;
                    break;
                case 16:
                case 32:
                case 64:
                    ok = parentStatus < 500;
                    break;
                default:
                    break;
            }

            // Example: an inline process receives event 2 while its parent has status 200; 200 is
            // not 100, 340 or 310, so ok stays false and 102506 is thrown with both codes
            // translated.
            if (!ok) {
                throw new PmLifeCycleException(102506, new Object[]{
                    eventTranslator.fromCode(eventCode),
                    statusTranslator.fromCode(parentStatus)}, null, process);
            }
        }

        // A caller that already holds the status can pass it in; null makes the method read the
        // status from the process itself.
        short curStatus = currentStatus == null?
            process.getLifeCycleStatus(context) : currentStatus;

        switch (eventCode) {
            case 1:
                alreadyInThisState = checkStart(process, curStatus);
                break;
            case 2:
                alreadyInThisState = checkSuspend(process, curStatus);
                break;
            case 3:
                alreadyInThisState = checkHalt(process, curStatus);
                break;
            case 4:
                alreadyInThisState = checkResume(process, curStatus);
                break;
            case 8:
                alreadyInThisState = checkFinish(process, curStatus);
                break;
            case 16:
                alreadyInThisState = checkAbort(process, curStatus);
                break;
            case 32:
                alreadyInThisState = checkDone(process, curStatus);
                break;
            case 64:
                alreadyInThisState = checkFail(process, curStatus);
                break;
        }
        return alreadyInThisState;
    }

    /**
     * Does not consult the process, the parent or the check methods, and returns false for unknown
     * codes. Its answers can differ from validateLifeCycleEvent: for event 8 at status 330 this
     * returns true, while checkFinish throws.
     */
    public static boolean acceptsLifeCycleEvent(short curStatus, int eventCode) {
        boolean accept = false;
        switch (eventCode) {
            case 1:
                accept = curStatus == 50 || curStatus == 0;
                break;
            case 2:
                accept = curStatus == 100;
                break;
            case 3:
                accept = curStatus == 100 || curStatus == 200;
                break;
            case 4:
                accept = curStatus == 200 || curStatus == 300;
                break;
            case 8:
                // Event 8 is the only case that accepts statuses at or above 500.
                accept = curStatus >= 500 || curStatus == 330;
                break;
            case 16:
            case 32:
            case 64:
                accept = curStatus < 500;
                break;
        }

        return accept;
    }

    // Return true if we should ignore the specified event.
    private static boolean checkHalt(PmWorkUnit workUnit, short curStatus) {
        // Statuses 100 and 200 proceed and 300 and 340 are skipped. Any other status throws
        // 102501; for example, 500 throws with event 3 and status 500 translated.
        boolean alreayInThisState = false;
        switch( curStatus ) {
            case 100:
            case 200:
                break;
            case 300:
            case 340:
                alreayInThisState = true;
                break;
            default:
                throw new PmLifeCycleException(102501, new Object[] {
                    eventTranslator.fromCode(3),
                    statusTranslator.fromCode(curStatus)}, null, workUnit);
        }
        return alreayInThisState;
    }

    // Return true if we should ignore the specified event.
    private static boolean checkStart(PmWorkUnit workUnit, short curStatus) {
        // Only status 0 lets the event proceed; 50 and 100 are skipped, and anything else, such as
        // 200, throws 102501.
        boolean alreadyInThisState = false;
        switch(curStatus) {
            case 0:
                break;
            case 50:
            case 100:
                alreadyInThisState = true;
                break;
            default:
                throw new PmLifeCycleException(102501, new Object[] {
                    eventTranslator.fromCode(1),
                    statusTranslator.fromCode(curStatus)}, null, workUnit);
        }
        return alreadyInThisState;
    }

    // Return true if we should ignore the specified event.
    private static boolean checkFinish(PmWorkUnit workUnit, short curStatus) {
        // Never returns true: 500, 600 and 700 proceed and every other status throws 102501, so a
        // finish can never be skipped.
        boolean alreadyInThisState = false;
        switch( curStatus ) {
            case 500:
            case 600:
            case 700:
                break;
            default:
                throw new PmLifeCycleException(102501, new Object[] {
                    eventTranslator.fromCode(8),
                    statusTranslator.fromCode(curStatus)}, null, workUnit);
        }
        return alreadyInThisState;
    }

    // Return true if we should ignore the specified event.
    private static boolean checkResume(PmWorkUnit workUnit, short curStatus) {
        // 200 and 300 proceed, 100 and 320 are skipped, and the rest throw 102501.
        boolean alreadyInThisState = false;
        switch( curStatus ) {
            case 200:
            case 300:
                break;
            case 100:
            case 320:
                alreadyInThisState = true;
                break;
            default:
                throw new PmLifeCycleException(102501, new Object[] {
                    eventTranslator.fromCode(4),
                    statusTranslator.fromCode(curStatus)}, null, workUnit);
        }
        return alreadyInThisState;
    }

    // Return true if we should ignore the specified event.
    private static boolean checkSuspend(PmWorkUnit workUnit, short curStatus) {
        // 100 proceeds, 200 and 310 are skipped, and any other status throws 102501 with event 2.
        boolean alreayInThisState = false;
        switch( curStatus ) {
            case 100:
            	break;
            case 200:
            case 310:
                alreayInThisState = true;
                break;
            default:
                throw new PmLifeCycleException(102501, new Object[] {
                    eventTranslator.fromCode(2),
                    statusTranslator.fromCode(curStatus)}, null, workUnit);
        }
        return alreayInThisState;
    }

    // Return true if we should ignore the specified event.
    private static boolean checkDone(PmWorkUnit workUnit, short curStatus) {
        // This check throws a different code, 102505, for statuses outside the listed ones; for
        // example, status 600 is rejected here, while checkAbort skips it.
        boolean alreadyInThisState = false;
        switch( curStatus ) {
            case 0:
            case 50:
            case 100:
            case 200:
            case 300:
            case 310:
            case 320:
            case 330:
            case 340:
                break;
            case 420:
            case 500:
                alreadyInThisState = true;
                break;
            default:
                throw new PmLifeCycleException(102505, new Object[] {
                    eventTranslator.fromCode(32),
                    statusTranslator.fromCode(curStatus)}, null, workUnit);
        }
        return alreadyInThisState;
    }

    // Return true if we should ignore the specified event.
    private static boolean checkAbort(PmWorkUnit workUnit, short curStatus) {
        // Rejections use 102502. Status 420 proceeds here but is skipped by checkDone, and 410 and
        // 600 are skipped here.
        boolean alreadyInThisState = false;
        switch (curStatus) {
            case 0:
            case 50:
            case 100:
            case 200:
            case 300:
            case 310:
            case 320:
            case 330:
            case 340:
            case 420:
                break;
            case 410:
            case 600:
                alreadyInThisState = true;
                break;
            default:
                throw new PmLifeCycleException(102502, new Object[] {
                    eventTranslator.fromCode(16),
                    statusTranslator.fromCode(curStatus)}, null, workUnit);
        }
        return alreadyInThisState;
    }

    // Return true if we should ignore the specified event.
    private static boolean checkFail(PmWorkUnit workUnit, short curStatus) {
        // There is no default case, so any unlisted status, such as 100 or 420, proceeds with
        // false; only 500 and 600 throw 102504.
        boolean alreadyInThisState = false;
        switch( curStatus ) {
            case 430:
            case 700:
                alreadyInThisState = true;
                break;
            case 500:
            case 600:
                throw new PmLifeCycleException(102504, new Object[] {
                    eventTranslator.fromCode(64),
                    statusTranslator.fromCode(curStatus)}, null, workUnit);
        }
        return alreadyInThisState;
    }
}
