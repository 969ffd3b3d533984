/*
 * Per-runner key/value store that survives serialization, plus a way to halt the runner that owns
 * it. Only the value map is written; the transient runner reference must be set again with
 * setRunner after reading.
 */
package com.tibco.pvm.im.rt.imr.runner;

import com.tibco.pvm.runner.PmProcessRunner;
import com.tibco.pvm.runner.util.PmRunnerContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ImrRunnerContext implements PmRunnerContext, Serializable {
	private static final long serialVersionUID = 1L;

	private transient PmProcessRunner runner;

	private Map<String, Object> m_valueMap;

	public ImrRunnerContext(PmProcessRunner runner) {
		this.runner = runner;
		// A HashMap, so a null key is allowed and put replaces an existing value.
		m_valueMap = new HashMap();
	}

	@Override
	public void setValue(String key, Object value) {
		m_valueMap.put(key, value);
	}

	@Override
	public Object getValue(String key) {
		return m_valueMap.get(key);
	}

	@Override
	public void haltRunner() {
		((ImrProcessRunner) runner).haltRunner();
	}

	void setRunner(PmProcessRunner runner) {
		this.runner = runner;
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException,
			ClassNotFoundException {
		out.writeObject(m_valueMap);
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// runner stays null here until ImrRunnerState.attachRunner restores it.
		m_valueMap = (Map<String, Object>) in.readObject();
	}
}
