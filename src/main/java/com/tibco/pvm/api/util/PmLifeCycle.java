/*
 * Declares the life-cycle contract: numeric Status codes, Action values coded as shorts and
 * decoded through PmEnumDecoder, and methods to schedule an action with an argument, read the
 * status and finalize. The deprecated status and finalize methods omit the context or the
 * completion flag.
 */
package com.tibco.pvm.api.util;

import com.tibco.pvm.api.exceptions.PmLifeCycleException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmCodedEnum;
import com.tibco.pvm.api.util.internal.PmEnumDecoder;

public interface PmLifeCycle
{
	/**
	 * Status codes are plain shorts rather than an enum, so getLifeCycleStatus returns them
	 * unchecked, and gaps such as 50 to 100 leave room between values.
	 */
	public interface Status
	{
		short NOT_STARTED = 0;
		short STARTING = 50;
		short ACTIVE = 100;
		short SUSPENDED = 200;
		short HALTED = 300;
		short SUSPENDING = 310;
		short RESUMING = 320;
		short RESTARTING = 330;
		short HALTING = 340;
		short CANCELLING = 410;
		short COMPLETING = 420;
		short FAILING = 430;
		short COMPLETED = 500;
		short CANCELLED = 600;
		short FAILED = 700;
		short INFORMATIVE = 1000;
	}

	public enum Action implements PmCodedEnum {
		/**
		 * Most codes are single bits, but HALT is 3, which overlaps the bits of START (1) and
		 * SUSPEND (2).
		 */
		START(0x0001), SUSPEND(0x0002), HALT(0x0003), RESUME(0x0004),
		RESTART(0x0008), CANCEL(0x0010), COMPLETE(0x0020), FAIL(0x0040);

		private final short m_code;

		Action(int eventCode) {
			this.m_code = (short) eventCode;
		}

		public short toCode() {
			return m_code;
		}

		public static Action fromCode(short code) {
			return PmEnumDecoder.fromCode(values(), code);
		}
	}

	void scheduleLifeCycleAction(PmContext ctx, Action action, Object arg)
			throws PmLifeCycleException;

	short getLifeCycleStatus(PmContext context);

	void finalizeLifeCycle(PmContext context, boolean complete);

	/** @deprecated */
	@Deprecated
	short getLifeCycleStatus();

	/** @deprecated */
	@Deprecated
	void finalizeLifeCycle(PmContext context);
}
