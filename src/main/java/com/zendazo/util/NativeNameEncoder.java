package com.zendazo.util;

/**
 * A class for encoding (mangling) strings into a second form which
 * uses only a limited set of characters.
 *
 * Characters outside that set turn into "_0" followed by four hex digits;
 * '/' turns into "_", and ';' and '[' get the short escapes "_2" and "_3".
 * The utf variants produce UTF-8 byte sequences instead.
 */

public class NativeNameEncoder
{
	/**
	 * Example: "a/b_c;" becomes "a_b_1c_2". ASCII letters pass through, while digits and other
	 * non-letters get the "_0" hex escape, so "x1" becomes "x_00031".
	 */
	public static final String encode(String s)
	{
		int	lgh		= s.length();
		StringBuffer	sb	= new StringBuffer(lgh + 16);
		for (int i = 0; i < lgh; i++) {
			char	ch	= s.charAt(i);
			if ( ch == '/' ) {
				sb.append("_");
			}
			else
			if ( ch == '_' ) {	
				sb.append("_1");
			}
			else
			if ( ch == ';' ) {
				sb.append("_2");
			}
			else
			if ( ch == '[' ) {
				sb.append("_3");
			}
			else
			if (
			Character.getNumericValue(ch) > 127 ||
			Character.getNumericValue(ch) == DOLLAR ||
			! Character.isLetter(ch)
			) {

			// get a numerical escape for characters out of range
				String	hex		= Integer.toHexString(ch);
				sb.append("_0");			//esc
				//fill in with 0's
				int ns	= 4 - hex.length();
				for (int j = 0; j < ns; j++) {
					sb.append('0');
				}
				sb.append(hex);
				continue;
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	} 
	/**
	 * Unlike encode, '_' and '$' stay as they are and digits are kept, so "a_b1" stays "a_b1". '/'
	 * and '_' both become "_", so the two cannot be told apart afterwards.
	 */
	public static final String friendly_encode(String s)
	{
		int	lgh		= s.length();
		StringBuffer	sb	= new StringBuffer(lgh + 16);
		for (int i = 0; i < lgh; i++) {
			char	ch	= s.charAt(i);
			if ( ch == '/' ) {
				sb.append("_");
			}
			else
			if ( ch == '_' ) {	
				sb.append("_");
			}
			else
			if ( ch == '$' ) {	
				sb.append('$');
			}
			else
			if ( ch == ';' ) {
				sb.append("_2");
			}
			else
			if ( ch == '[' ) {
				sb.append("_3");
			}
			else
			if (
			Character.getNumericValue(ch) > 127 ||
			(
			! (
				Character.isLetter(ch) ||
				Character.isDigit(ch)
			)
			)
			) {

			// get a numerical escape for characters out of range
				String	hex		= Integer.toHexString(ch);
				sb.append("_0");			//esc
				//fill in with 0's
				int ns	= 4 - hex.length();
				for (int j = 0; j < ns; j++) {
					sb.append('0');
				}
				sb.append(hex);
				continue;
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	public final static int	DOLLAR;
	/**
	 * Takes 0 to 255 only: 0x5 gives "\x05" and 0xc3 gives "\xc3".
	 */
	private final static String hex(int ch)
	{
		String	hs	= Integer.toHexString(ch);
		int	lgh	= hs.length();
		if ( lgh == 2 ) {
			return "\\x" + hs;
		}
		else
		if ( lgh == 1 ) {
			return "\\x0" + hs;
		}
		else {
			throw new IllegalArgumentException(
				"only meant to take ch < 256"
		);
		}
	}

	private static final boolean isHex(char ch)
	{
		int	i	= Character.digit(ch, 16);
		return (i >= 0);
	}
	/**
	 * Example: "é" (0xe9) gives "\xc3\xa9", since 0xc0 + (0xe9 >>> 6) = 0xc3 and 0x80 + (0xe9 &
	 * 0x3f) = 0xa9. A following "a" is then written "\x61", and hex digits stay escaped until a
	 * non-hex ASCII char appears.
	 */
	public static final String utf_encode(String s)
	{
		// after an escape, a following hex digit is escaped as well so it
		// does not run into the preceding escape
		boolean	gotOne	= false;
		int	lgh		= s.length();
		StringBuffer	sb	= new StringBuffer(lgh + 16);
		for (int i = 0; i < lgh; i++) {
			char	ch	= s.charAt(i);
			if ( (ch & ~0x7f) == 0 ) {
				//plain ASCII
				if ( gotOne == false ) {
				sb.append(ch);
				}
				else {
					if ( isHex(ch) ) {
				sb.append(hex(ch));
				gotOne	= true;			// escaped
				}
				else {
					sb.append(ch);
					gotOne	= false;
			}
			}
			}
			else
			if ( (ch & ~0x7ff) == 0 ) {		
				sb.append(hex(0xc0 + (ch>>>6)));
				sb.append(hex(0x80 + (ch & 0x3f)));
				gotOne	= true;
			}
			else {
				sb.append(hex(0xe0 + (ch>>>12)));
				sb.append(hex(0x80 + ((ch>>>6) & 0x3f)));
				sb.append(hex(0x80 + (ch & 0x3f)));
				gotOne	= true;
			}
		}
		return sb.toString();
	}

	/**
	 * Produces the same byte values as utf_encode, but appends each one as a single char in 0 to
	 * 255 rather than as a "\x" escape. Chars from 0x800 up, surrogates included, take three.
	 */
	public static final String utf_char_encode(String s)
	{
		int	lgh		= s.length();
		StringBuffer	sb	= new StringBuffer(lgh + 16);
		for (int i = 0; i < lgh; i++) {
			char	ch	= s.charAt(i);
			if	((ch & ~0x7f) == 0) {
				//plain ASCII
				sb.append(ch);
			}
			else
			if ( (ch & ~0x7ff) == 0 ) {
				sb.append((char)(0xc0 + (ch>>>6)));
				sb.append((char)(0x80 + (ch & 0x3f)));
			}
			else {
				sb.append((char)(0xe0 + (ch>>>12)));
				sb.append((char)(0x80 + ((ch>>>6) & 0x3f)));
				sb.append((char)(0x80 + (ch & 0x3f)));
			}
		}
		return sb.toString();
	}

	static {
		DOLLAR	= Character.getNumericValue('$');
	}
}
