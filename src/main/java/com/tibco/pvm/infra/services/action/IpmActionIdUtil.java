/*
 * Builds and parses string ids. Executor ids take the form "AE-" plus a number, and action ids
 * take the form "A", a type code, a dash and a number.
 */
package com.tibco.pvm.infra.services.action;

import com.tibco.pvm.services.action.util.PmActionSpec;

public class IpmActionIdUtil {

  private static final String EXECUTOR_ID_PREFIX = "AE-";

  private IpmActionIdUtil() {
  }

  public static String newExecutorId(long internalExecutorId) {
    StringBuilder result = new StringBuilder(16);
    result.append(EXECUTOR_ID_PREFIX);
    result.append(internalExecutorId);
    return result.toString();
  }

  public static long getInternalExecutorId(String executorId) {
    // Skips the three-character prefix without checking it, and a non-numeric remainder throws
    // NumberFormatException.
    return Long.valueOf(executorId.substring(3)); // 3 is the length of the prefix
  }
  
  public static String newActionId(PmActionSpec actionSpec, long internalActionId) {
    StringBuilder result = new StringBuilder(16);
    result.append('A');
    result.append(actionSpec.getType().toCode());
    result.append('-');
    result.append(internalActionId);
    return result.toString();
  }

  public static long getInternalActionId(String actionId) {
    // Takes the text after the first dash, so "A2-57" gives 57.
    int dashIdx = actionId.indexOf('-');
    return Long.valueOf(actionId.substring(dashIdx + 1));
  }

  public static PmActionSpec.Type getActionType(String actionId) {
    int dashIdx = actionId.indexOf('-');
    // The type code lies between the leading A and the first dash, so "A2-57" gives code 2.
    short actionCode = Short.valueOf(actionId.substring(1, dashIdx));
    return PmActionSpec.Type.fromCode(actionCode);
  }

}
