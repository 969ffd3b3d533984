/*
 * An empty interface with no constants or methods.
 */
package com.tibco.pvm.infra.api.util;

public abstract interface IpmIntConsts
{
}
