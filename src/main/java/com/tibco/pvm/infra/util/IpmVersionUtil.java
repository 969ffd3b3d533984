/*
 * Tests whether a version string lies in an OSGi-style range such as "[1.0.0,2.0.0)". isInRange
 * checks its arguments and passes OSGI requests to matchesRange. matchesRange splits the range at
 * its comma, parses the bounds and the version into OSGIVersion objects, and compares them against
 * limits chosen by the brackets. OSGIVersion holds three integer parts and an optional text
 * qualifier, and its equals, hashCode and compareTo all work over those four slots.
 */
package com.tibco.pvm.infra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * 
 * Utility class to perform operations with dealing with versions.
 * 
 *
 */
public class IpmVersionUtil {

	/**
	 * 
	 * Enumeration for the various version types.
	 *
	 */
	public enum VersionType
	{
		/**
		 * Version type of {@link Integer}
		 */
		INT,

		/**
		 * OSGi Version type. (Ex. [1.0.0,2.0.0)
		 */
		OSGI
	};
	
	/**
	 * 
	 * Checks whether a version lies within a version range.
	 * 
	 * @param versionRange The version range
	 * @param version The version to test against
	 * @param versionType The type of version
	 * @return True if the version is within the version range; false otherwise.
	 */
	public static boolean isInRange(String versionRange, String version,
									VersionType versionType)
	{
        if(versionRange == null){
            throw new NullPointerException("Parameter 'versionRange' cannot be null");
        }
        // Trimming matters because matchesRange reads the closing bracket from the last character.
        // Untrimmed, "[1.0.0,2.0.0) " would yield an upper bound of "2.0.0)", which fails to
        // parse.
        versionRange = versionRange.trim();
        if(versionRange.isEmpty()){
            throw new IllegalArgumentException("Parameter 'versionRange' cannot be empty");
        }
        // A null or blank version returns false before the type is checked, so a null type only
        // throws when a version is given.
        if(version == null || version.trim().isEmpty()){
            return false;
        }
        
        if(versionType == null){
            throw new NullPointerException("Parameter 'type' cannot be null");
            
        }
        
        // Only OSGI is handled; INT and any other value throw UnsupportedOperationException.
        switch(versionType){
        case OSGI:
            return matchesRange(versionRange, version);
            
        case INT:
        default:
            throw new UnsupportedOperationException();
		}
	}

	/**
	 * Test to see if the version fits in the version range.
	 * @param range
	 * @param verStr
	 * 
	 * @return True if the version is within the version range.
	 */
	private static boolean matchesRange(String range, String verStr)
	{
		// The version is parsed before the comma test, so a malformed version throws even when the
		// range is a single version.
		OSGIVersion version  = new OSGIVersion(verStr);
		int separatorIndex = range.indexOf(',');
		OSGIVersion minVersion;
		OSGIVersion maxVersion;
		int rangeLen;
		int minCompare;
		int maxCompare;
		
		// Without a comma the match is on text, so "1.0" does not match "1.0.0", although
		// OSGIVersion treats the two as equal.
		if (separatorIndex == -1)
		{
			return (range.equals(verStr.trim()));
		}

		// rangeLen indexes the closing bracket. For "[1.0.0,2.0.0)" the comma is at 6 and the
		// bracket at 12, giving bounds "1.0.0" and "2.0.0".
		rangeLen = range.length() -1;
		minVersion = new OSGIVersion(range.substring(1,separatorIndex));
		maxVersion = new OSGIVersion(range.substring(separatorIndex+1,rangeLen));
		
		// compareTo returns only -1, 0 or 1. A leading '[' accepts 0 at the minimum and a trailing
		// ']' accepts 0 at the maximum; any other character needs strict order. So "2.0.0" fails
		// "[1.0.0,2.0.0)".
		minCompare = range.charAt(0)=='[' ? 0 : 1;
		maxCompare = range.charAt(rangeLen)==']' ? 0 : -1;
		if(version.compareTo(minVersion)>=minCompare && version.compareTo(maxVersion)<=maxCompare)
		{
			return(true);
		}
		return(false);
	}

	/**
	 * Exposes the package-private constructor to callers outside this package.
	 */
	public static OSGIVersion getOSGIVersion(String version)
	{
		return(new OSGIVersion(version));
	}
	
	/**
	 * The sorted list prints only the first three parts, so qualifiers do not show.
	 */
	public static void main(String [] args)
	{
		String range = "[1.0.0,2.0.0) ";
		String v1 = "0.2.1";
		String v2 = "1.0.0";
		String v3 = "1.4.5";
		String v4 = "2.0.0";
		String v5 = "2.1.1";
		String v6 = "3.0.0";
		String v7 = "1.1";
		String v8 = "1.1.1.a";
		String v9 = "1.1.0.a";
		String v10 = "1.1.0";
		String v11 = "001.001.001";
		System.out.println("Expected "+false+", Actual: "+isInRange(range,v1, VersionType.OSGI));
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v2, VersionType.OSGI));
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v3, VersionType.OSGI));
		System.out.println("Expected "+false+", Actual: "+isInRange(range,v4, VersionType.OSGI));
		System.out.println("Expected "+false+", Actual: "+isInRange(range,v5, VersionType.OSGI));
		
		range = "(1.0.0,2.0.0] ";
		System.out.println("Expected "+false+", Actual: "+isInRange(range,v1, VersionType.OSGI));
		System.out.println("Expected "+false+", Actual: "+isInRange(range,v2, VersionType.OSGI));
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v3, VersionType.OSGI));
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v4, VersionType.OSGI));
		System.out.println("Expected "+false+", Actual: "+isInRange(range,v5, VersionType.OSGI));

		range = "[1.0.0,1.1.0) ";
		System.out.println("Expected "+false+", Actual: "+isInRange(range,v6, VersionType.OSGI));
		range = "[1.0.0,1.1.0] ";
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v7, VersionType.OSGI));
		
		range = "[1.0.0,2.0.0) ";
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v8, VersionType.OSGI));
		
		range = "[1.0.0,1.1.0] ";
		System.out.println("Expected "+false+", Actual: "+isInRange(range,v9, VersionType.OSGI));

		range = "[1.0.0,1.1.0.b] ";
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v9, VersionType.OSGI));
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v10, VersionType.OSGI));
		
		range = "[1.0.0,1.1.1.b] ";
		System.out.println("Expected "+true+", Actual: "+isInRange(range,v11, VersionType.OSGI));

		ArrayList<OSGIVersion> versions=new ArrayList<OSGIVersion>();
		versions.add(getOSGIVersion(v1));
		versions.add(getOSGIVersion(v2));
		versions.add(getOSGIVersion(v3));
		versions.add(getOSGIVersion(v4));
		versions.add(getOSGIVersion(v5));
		versions.add(getOSGIVersion(v6));
		versions.add(getOSGIVersion(v7));
		versions.add(getOSGIVersion(v8));
		versions.add(getOSGIVersion(v11));
		
		Collections.sort(versions);
		for(OSGIVersion version : versions)
		{
			System.out.println(version.parts[0]+"."+version.parts[1]+'.'+version.parts[2]);
		}
		
		String tVer = "1.0.0.201005162349";
		System.out.println("Expected "+true+", Actual: "+isInRange("[1.0.0.0,2.0.0.0)", tVer, VersionType.OSGI));
	}

	public static class OSGIVersion implements Comparable<OSGIVersion>
	{
		/**
		 * Slots 0 to 2 hold the Integer numeric parts. Slot 3 holds the qualifier String, or stays
		 * null when there is none.
		 */
		private final Object [] parts = new Object[4];
		OSGIVersion(String verStr)
		{
			int count;
			// StringTokenizer skips empty tokens, so "1..2" reads as two parts. More than four
			// parts throws IllegalArgumentException.
			StringTokenizer st = new StringTokenizer(verStr.trim(), ".");

			count = st.countTokens();
			if (count > 4)
			{
				throw new IllegalArgumentException("Invalid version string");
			}
			// Missing numeric parts stay 0, so "1.1" becomes 1.1.0 and equals a parsed "1.1.0".
			for (int i = 0; i < 3; i++)
			{
				parts[i] = 0;
			}

			// Parse the version string
			count = 0;
			while (st.hasMoreElements())
			{
				if(count <3)
				{
					// Integer.valueOf drops leading zeros, so "001.001.001" parses to 1.1.1. A
					// non-numeric part among the first three throws NumberFormatException.
					parts[count++] = Integer.valueOf(st.nextToken());
				}
				else
				{
					parts[count++] = String.valueOf(st.nextToken());
				}
			}
		}
		public boolean equals(Object obj)
		{
			boolean ret = false;
			if (obj instanceof OSGIVersion)
			{
				OSGIVersion ver = (OSGIVersion)obj;
				ret = true;
				for (int count = 0; count < parts.length; count++)
				{
					// A missing qualifier only equals another missing qualifier, so "1.1.0" does
					// not equal "1.1.0.a" either way.
					if ((parts[count]!=null) ? !parts[count].equals(ver.parts[count]) : (ver.parts[count]!=null))
					{
						ret = false;
						break;
					}
				}
			}
			return(ret);
		}
		
		/**
		 * Hashing the same four slots that equals compares keeps equal versions at equal hashes.
		 */
		public int hashCode()
		{
			return Arrays.hashCode(parts);
		}
		
		/**
		 * Finds the first differing slot. Numeric slots are never null, and a smaller one returns
		 * false. A present qualifier beats an absent one or wins by String.compareTo. If only the
		 * other version has a qualifier, the test is skipped, so "1.1.0" sorts before "1.1.0.a".
		 */
		private boolean isGreaterThan(OSGIVersion v1)
		{
			boolean gt = false;
			for(int i=0;i<parts.length;i++)
			{
				if(parts[i]!=null && !parts[i].equals(v1.parts[i]))
				{
					if(i<3)
					{
						if(((Integer)parts[i]).intValue()>((Integer)v1.parts[i]).intValue())
						{
							gt=true;
							break;
						}
					}
					else
					{
						if(v1.parts[i]==null || ((String)parts[i]).compareTo((String)v1.parts[i])>0)
						{
							gt=true;
						}
					}
					break;
				}
			}

			return(gt);
		}

		/**
		 * Example: "1.1.0.a" against "1.1.0" is unequal and greater at the qualifier, so compareTo
		 * returns 1 and the range "[1.0.0,1.1.0]" rejects it.
		 */
		@Override
		public int compareTo(OSGIVersion o)
		{
			int ret = 0;
			// equals treats a missing qualifier as distinct from a present one, so compareTo is
			// 0 only when both versions match in every part.
			if(equals(o))
			{
				ret = 0;
			}
			else
			{
				if(isGreaterThan(o))
				{
					ret = 1;
				}
				else
				{
					ret = -1;
				}
			}
			return(ret);
		}
	}
}
