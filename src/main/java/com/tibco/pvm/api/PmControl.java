/*
 * Declares the context-based operations shared by process controls (PmTask and PmLink both extend
 * it). These cover the parent task, type-filtered successor and predecessor lists, a counter and a
 * short tag, a token and token blocker, path starter and stopper flags, and a coded status. Most
 * getters take a PmContext, and the deprecated getToken and isPathStarter overloads without one
 * sit beside them.
 */
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

import java.util.List;

public interface PmControl extends PmWorkUnit {
	public PmTask getParent(PmContext context);
	public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> typeFilter);
	public <T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> typeFilter);
	public int getCounter(PmContext context);
    public void setCounter(PmContext context,int counter);
    public void setTag(PmContext context,short tag);
    public short getTag(PmContext context);
    public <T extends PmControl> T findRelativeToThis(PmContext context, T candidateControl);
    public boolean isPaused(PmContext context);
    /**
     * The tag value -1 marks a control with no tag; tag filters in PmProcess and PmTask also treat
     * -1 as "ignore the tag".
     */
    public static final short VALUE_NO_TAG = -1;
    @Deprecated
    public PmToken getToken();
    public PmToken getToken(PmContext context);
    public void setPathStarter(PmContext context, boolean value);
    @Deprecated
    public boolean isPathStarter();
    public boolean isPathStarter(PmContext context);
    public boolean isPathStopper(PmContext context);
    public PmTokenBlocker getTokenBlocker(PmContext context);
    public void setTokenBlocker(PmContext context, PmTokenBlocker blocker);
    /**
     * Each status stores a short code (0, 100 or 500), and fromCode maps a stored code back by
     * searching all values through PmEnumDecoder.
     */
    public enum Status implements PmCodedEnum{NOT_STARTED(0),ACTIVE(100),DONE(500);
		private final short m_code;
		/**
		 * The int is cast to short, so codes must stay within short range; 500 fits.
		 */
		Status(int value){m_code=(short)value;}
		public short toCode(){return m_code;}
		public static Status fromCode(short code){return PmEnumDecoder.fromCode(Status.values(),code);}
     };
    void setStatus(PmContext context, Status status);
    Status getStatus();
    /**
     * Returns the block id of this control.
     */
    int getBlockId();
    
	/**
	 * Each of these attribute keys begins with "__", matching PmObject.SYS_ATTR_PREFIX.
	 */
	public interface SysAttr extends PmWorkUnit.SysAttr {
		public static final String COUNTER = "__Counter";
		public static final String TOKEN_BLOCKER = "__TokenBlocker";
		public static final String IS_PATH_STARTER = "__IsPathStarter";
		public static final String IS_PATH_STOPPER = "__IsPathStopper";
	}
}
