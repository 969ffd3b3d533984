/*
 * Stores breakpoints in two lists, a regular one and a one-run one, chosen by stop type when a
 * breakpoint is added and kept free of duplicates by equals. Event matching checks regular
 * breakpoints before one-run breakpoints, skips disabled ones, and can stop at the first hit.
 * Specification queries and the full listing also return regular breakpoints ahead of one-run
 * breakpoints. removeOneRunBreakpoints clears only the second list.
 */
package com.tibco.pvm.infra.util.debug.breakpoint;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Central repository for all breakpoints.
 *
 */
public class IpmBreakpointManagerImpl implements IpmBreakpointManager {
    
    /**
     * Breakpoints set by a debugger, other than one-run breakpoints.
     */
    private final List<PmBreakpoint> breakpoints = new ArrayList<PmBreakpoint>();
    
    /**
     * Special one-run breakpoints
     */
    private final List<PmBreakpoint> oneRunBreakpoints = new ArrayList<PmBreakpoint>();

    @Override
    public List<PmBreakpoint> matchEvent(PmContext context, PmWorkUnit workunitId,
            PmObjectEvent event, PmBreakWhen when, boolean firstMatch) {
        // Stays null until the first match, so nothing is allocated when no breakpoint matches.
        List<PmBreakpoint> candidates = null;
        for (PmBreakpoint breakpoint : breakpoints) {
            candidates = matchCandidate(context, candidates, breakpoint, workunitId, event, when);
            // With firstMatch set, the loop stops at the first enabled, matching regular
            // breakpoint.
            if (firstMatch && candidates != null) {
                break;
            }
        }
        
        //  one-run breakpoints have the lowest priority
        for (PmBreakpoint breakpoint : oneRunBreakpoints) {
            // Uses continue rather than break, so once a match exists under firstMatch the
            // remaining one-run breakpoints are skipped. For example, if no regular breakpoint
            // matches and one-run breakpoints A and B both match, the result is [A].
            if (firstMatch && candidates != null) {
                continue;
            }
            candidates = matchCandidate(context, candidates, breakpoint, workunitId, event, when);
        }
        
        // A non-empty result is a fresh ArrayList; an empty result is the shared immutable empty
        // list.
        return candidates == null ? Collections.<PmBreakpoint> emptyList()
                : candidates;
    }

    @Override
    public List<PmBreakpoint> matchSpecification(
            PmBreakpoint breakpointSpec, boolean allowMatchOnInstanceResearch) {
        // Unlike matchEvent, this includes disabled breakpoints and does not cast to
        // IpmBreakpoint.
        List<PmBreakpoint> matches = new ArrayList<PmBreakpoint>();
        for (PmBreakpoint breakpoint : breakpoints) {
            if (breakpoint.matchesSpecification(breakpointSpec, allowMatchOnInstanceResearch)) {
                matches.add(breakpoint);
            }
        }
        for (PmBreakpoint breakpoint : oneRunBreakpoints) {
            if (breakpoint.matchesSpecification(breakpointSpec, allowMatchOnInstanceResearch)) {
                matches.add(breakpoint);
            }
        }
        return matches;
    }

    @Override
    public int getBreakpointCount() {
        return breakpoints.size() + oneRunBreakpoints.size();
    }
    
    @Override
    public void removeOneRunBreakpoints() {
        oneRunBreakpoints.clear();
    }
    
    @Override
    public void addBreakpoint(PmBreakpoint breakpoint) {
        // One-run breakpoints go to their own list so removeOneRunBreakpoints can drop them all at
        // once. An equal breakpoint already in the chosen list is not added again.
        if (breakpoint.getStopType() == PmBreakpoint.StopType.ONE_RUN) {
            if (!oneRunBreakpoints.contains(breakpoint)) {
                oneRunBreakpoints.add(breakpoint);
            }
        } else {
            if (!breakpoints.contains(breakpoint)) {
                breakpoints.add(breakpoint);
            }
        }
    }

    @Override
    public List<PmBreakpoint> getBreakpoints() {
        // The result is a copy, so changes to it do not affect the manager.
        List<PmBreakpoint> breakpointList = new ArrayList<PmBreakpoint>(
                breakpoints.size() + oneRunBreakpoints.size());
        breakpointList.addAll(breakpoints);
        breakpointList.addAll(oneRunBreakpoints);
        return breakpointList;
    }

    @Override
    public void removeBreakpoint(PmBreakpoint breakpoint) {
        // A null argument is ignored. The breakpoint is removed from both lists, so the caller
        // does not need to know its stop type.
        if (breakpoint != null) {
            breakpoints.remove(breakpoint);
            oneRunBreakpoints.remove(breakpoint);
        }
    }
    
    @Override
    public void removeAllBreakpoints() {
        breakpoints.clear();
        oneRunBreakpoints.clear();
    }
    
    /**
     * 
     * @param context
     * @param candidates
     * @param candidate
     * @param workunitId
     * @param event
     * @param when
     * @return candidates or created list if no candidates (may be null)
     */
    private static List<PmBreakpoint> matchCandidate(PmContext context,
            List<PmBreakpoint> candidates, PmBreakpoint candidate,
            PmWorkUnit workunitId,
            PmObjectEvent event, PmBreakWhen when) {
        // A disabled breakpoint never matches. The cast means every stored breakpoint that is
        // enabled must implement IpmBreakpoint, or a ClassCastException is thrown.
        if (candidate.isEnabled() && ((IpmBreakpoint)candidate).matchesEvent(context, workunitId, event, when)) {
            if (candidates == null) {
                candidates = new ArrayList<PmBreakpoint>();
            }
            candidates.add(candidate); 
        }
        return candidates;
    }
}
