/*
 * Turns HTML character entities in server names into characters.
 */
package mcdz;

import org.apache.commons.text.StringEscapeUtils;

public class Entities
{
	public static String unescape(String text)
	{
		return StringEscapeUtils.unescapeHtml4(text);
	}
}
