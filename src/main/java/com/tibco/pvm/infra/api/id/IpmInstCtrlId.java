package com.tibco.pvm.infra.api.id;

/**
 * interface IpmInstCtrlId
 *  provides runtime specific information for a work-unit 
 *  once this identity is created, it is associated with the runtime instance
 *
 */
public interface IpmInstCtrlId extends IpmCtrlId
{
	/**
	 * Relation of a new id to the id it is built from in constructRelativeId.
	 */
	public static enum Kin {
		COUSIN,
		CHILD,
		SIBLING;
	}
	
	public long getParentIndicatorId();	
	/**
	 * True when the parent indicator id names the actual parent rather than only a related work
	 * unit.
	 */
	public boolean indicatorIsActualParent();	

	public boolean isVirtual();
	
	public void markUnresolved();
	public void setParentIndicatorId(long parentId);	
	public void setIndicatorIsParent(boolean b);
	public void setPrimaryId(long id);
	
	/**
	 * Builds a new id related to parentUid by kin; indicatesParent sets whether the parent
	 * indicator points to the real parent.
	 */
	public IpmInstCtrlId constructRelativeId(IpmCtrlId parentUid, Kin kin, boolean indicatesParent);
	

}
