/*
 * Declares an empty class with no fields or methods.
 */
package com.tibco.pvm.dataexch.xml.expr.xpath;

public class PmxDummy {

}
