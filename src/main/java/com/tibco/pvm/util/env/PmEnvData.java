/*
 * Reads and writes values of any type stored under string keys.
 */
package com.tibco.pvm.util.env;

@Deprecated
public interface PmEnvData {

	Object getData(String key);

	void setData(String key, Object value);

}
