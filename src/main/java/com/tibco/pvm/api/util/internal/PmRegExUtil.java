package com.tibco.pvm.api.util.internal;

/**
 * A utility class to convert from PMAQL-based regular expressions to Java Pattern matching.
 */ 
public class PmRegExUtil {
	private PmRegExUtil() {
	}
	
	/**
	 * Converts a PMAQL-based regular expression to Java Pattern matching.
	 * PMAQL uses "*" and "?" for default search definitions. Additionally,
	 * users are also able to use regular expressions to define matches.
	 *
	 * Java uses REQEX_CHARS and not the PMAQL ones directly.
	 * This method will convert as follows:
	 *
	 * PmRegex:        Java:
	 * *             .*
	 * ?             .{0,1}
	 *  	
	 * @param pvmRegEx The PmRegex to convert.
	 * @return the Java Pattern, null if pvmRegEx contains neither "?" nor "*"
	 */
	public static java.util.regex.Pattern createJavaPattern( String pvmRegEx ) {
		if ( pvmRegEx == null )
			return null;
		boolean found = false;
		// "?" is replaced before "*" so the ".*" inserted later is not touched by the "?" step;
		// the reverse order would be equally safe here, since ".{0,1}" holds no "*".
		int idx = pvmRegEx.indexOf('?');
		if ( idx >= 0 ) {
			// Every "?" becomes an optional single character, e.g. "a?c" turns into "a.{0,1}c".
			pvmRegEx = pvmRegEx.replace("?", ".{0,1}");
			found = true;
		}
		idx = pvmRegEx.indexOf('*');
		if ( idx >= 0 ) {
			// Every "*" becomes any run of characters, e.g. "ab*" turns into "ab.*". Other regex
			// metacharacters in the input pass through unchanged.
			pvmRegEx = pvmRegEx.replace( "*", ".*");
			found = true;
		}
		// Input with no wildcard returns null rather than a literal pattern, so callers must
		// handle null as "match exactly".
		if ( found )
			return  java.util.regex.Pattern.compile(pvmRegEx);
		else
			return null;
	}
}
