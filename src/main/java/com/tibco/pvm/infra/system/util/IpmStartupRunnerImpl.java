package com.tibco.pvm.infra.system.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.group.IpmGroupLockListener;
import com.tibco.pvm.infra.system.group.IpmGroupLocker;

import java.util.ArrayList;
import java.util.List;

/**
 * This runner runs the pvm startup runnable when necessary.
 */
public class IpmStartupRunnerImpl implements IpmGroupLocker, IpmStartupRunner{

    /**
     * Plain ArrayList with no locking; listeners should be added or removed before run is called
     * from other threads.
     */
    private final List<IpmGroupLockListener> listeners = new ArrayList<IpmGroupLockListener>();

    /**
     * Run a startup runnable.  If necessary run this runnable in a lock
     * and notify group lock listners.
     *
     * @param context
     * @param runnable
     */
    @Override
    public void run(PmContext context, Runnable runnable) {
        //if we are already running in the context of another ctrl lock for this context just execute
        if(IN_STARTUP.get()==null){
            // The thread-local marks this thread as inside startup, so nested run calls skip the
            // listener notifications.
            IN_STARTUP.set(true);
            try {
                notifyGroupLockChanged(true);
                // The unlock notice and the remove below run even if the runnable throws, so
                // later calls on this thread are not treated as nested.
                try {
                    runnable.run();
                } finally {
                    notifyGroupLockChanged(false);
                }
            } finally {
                // Removed rather than set to false, because the nesting check tests for null.
                IN_STARTUP.remove();
            }
        }else{
            //We are currently nested in a startup so just execute
            runnable.run();
        }
    }

    private void notifyGroupLockChanged(final boolean locked){
        for(IpmGroupLockListener glListener : listeners){
            if(locked){
                glListener.groupLocked();
            }else{
                glListener.groupUnLocked();
            }
        }
    }

    @Override
    public void addGroupLockListener(IpmGroupLockListener listener){
        listeners.add(listener);
    }

    @Override
    public void removeGroupLockListener(IpmGroupLockListener listener){
        listeners.remove(listener);
    }
}
