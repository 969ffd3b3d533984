/*
 * An empty class that declares no fields or methods.
 */
package com.tibco.pvm.im.db.util;

public class ImDbLockManager {
}
