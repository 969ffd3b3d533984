package com.tibco.pvm.services.paging;

import com.tibco.pvm.api.PmProcessInstance;

/**
 * A callback interface used in listener be notified when process instances are
 * paged in or paged out.
 */
public interface PmPagingListener {

	/**
	 * Called when an instance was paged in.
	 * 
	 * @param procInst
	 */
	
	void onPageIn(PmProcessInstance procInst);
	
	/**
	 * Called when an instance was paged out.
	 * 
	 * @param procInst
	 */
	
	void onPagedOut(PmProcessInstance procInst);
	
}
