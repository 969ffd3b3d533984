package com.tibco.pvm.services.checkpoint;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.util.service.PmService;

import java.util.List;

/**
 * Checkpoint service.  Other modules may depend on this service in order
 * to manage process instances.
 */
public interface PmCheckpointService extends PmService {

	
	public static final String SERVICE_NAME = "Checkpoint";
	
	/**
	 * Store a checkpoint upon return of reply to the client.
	 * 
	 * @param ctx
	 * @param app
	 * @param procInst		Instance to checkpoint
	 * @param outboundQueue	Name of outbound queue to checkpoint
	 * @param task
	 */
	public abstract void checkpoint(PmContext ctx, PmApplication app, PmProcessInstance procInst, 
			String outboundQueue, PmTask task);

	/**
	 * sets process as finalized.
	 * 
	 * @param ctx
	 * @param procInst
	 */
	public abstract void processFinalized(PmContext ctx, PmProcessInstance procInst);
	
	/** 
	 * Returns active checkpoints
	 * @param ctx
	 * @param ckType - optional null
	 * @param app - required - checkpoints are owned by an app
	 * @param ownerModule - optional - some checkpoints are attached to module 
	 * @return
	 */
	public abstract List<PmCheckpointMetadata> listActiveCheckpoints(PmContext ctx, 
			PmCheckpointType ckType, PmApplication app, PmModule ownerModule);
	
	/**
	 * Return checkpoints which have been restarted.
	 * 
	 * @param ctx
	 * @param ckType	- optional, null for all
	 * @param app		- required, all other params optional
	 * @param ownerModule
	 * @return
	 */
	public abstract List<PmCheckpointMetadata> listRetainedCheckpoints(PmContext ctx, 
			PmCheckpointType ckType, PmApplication app, PmModule ownerModule);
	
	/**
	 * Keys here are the checkpoint keys held by the service.
	 */
	public abstract void restartCheckpoint(PmContext ctx, String checkpointKey);
	
	public abstract void removeCheckpoint(PmContext ctx, String checkpointKey);

	/**
	 * Overload that picks the checkpoint from the process instance instead of a key.
	 */
	void removeCheckpoint(PmContext ctx, PmProcessInstance procInst);

	/**
	 * Remove checkpoints associated to processes that were built as part of the
	 * given module.
	 * 
	 *
	 * @param ctx
	 * @param hpModule
	 */
	public abstract void removeCheckpoints(PmContext ctx, PmModule hpModule);	
	
	/**
	 * Restarts checkpoints that match the passed in app.
	 * 
	 *
	 * @param ctx
	 * @param app
	 */
	public abstract void restartCheckpoints(PmContext ctx, PmApplication app);
	
	/**
	 * Cleans out expired dupkey rows from db
	 * @param ctx
	 */
	public abstract void deleteExpiredDupkeys(PmContext ctx);
	
	/**
	 * Check if instance has a non-expired dupkey certificate in datastore
	 * @param procInst
	 * @return
	 */
	public abstract boolean hasBeenCheckpointed(PmProcessInstance procInst);
	
	
	/**
	 * Check if instance has been restarted from checkpoint 
	 * @param procInst
	 * @return
	 */	
	public abstract boolean restartedFromCheckpoint(PmProcessInstance procInst);
	
	/**
	 * @return the expiredDupKeyCnt
	 */
	public abstract long getExpiredDupKeyCnt();

}
