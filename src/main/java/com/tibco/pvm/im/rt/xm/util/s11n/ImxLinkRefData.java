/*
 * Plain holder of a link's reference ids; each starts at -1 until assigned.
 */
package com.tibco.pvm.im.rt.xm.util.s11n;

public class ImxLinkRefData {
    public int fromTaskId = -1;
    public int toTaskId = -1;
    public int parentTaskId = -1;
    public int ctrlMapperId = -1;
}
