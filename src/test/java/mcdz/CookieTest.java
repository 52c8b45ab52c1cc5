/*
 * Checks that Cookie parses a Set-Cookie value, matches domains and paths and tracks expiry, then
 * that CookieList keeps one cookie per name and builds a single Cookie request header from the
 * matching cookies that have not expired.
 */
package mcdz;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CookieTest {

	@Test
	public void parsesNameValueAndMatchesDomainAndPath() throws Exception {
		// The value keeps its second '=' because the pair is split with limit 2. The leading dot
		// of Domain is dropped and the cookie stops being host-only, so the www host matches as a
		// subdomain and the bare host matches by equality.
		Cookie c = new Cookie(new URI("https://minecraft.net/login"), "PLAY_SESSION=ab=c; Domain=.minecraft.net; Path=/classic");
		assertEquals("PLAY_SESSION", c.getName());
		assertEquals("PLAY_SESSION=ab=c", c.toString());
		assertTrue(c.matches(new URI("http://www.minecraft.net/classic/list")));
		assertTrue(c.matches(new URI("http://minecraft.net/classic")));
		// classicx starts with /classic, but the character after the cookie path is x, not a
		// slash, so it is not under the path; the root is refused because it does not start with
		// /classic.
		assertFalse(c.matches(new URI("http://minecraft.net/classicx")));
		assertFalse(c.matches(new URI("http://minecraft.net/")));
		assertFalse(c.matches(new URI("http://notminecraft.net/classic/list")));
		assertTrue(c.isEquivalent(new URI("http://minecraft.net/classic/play/1"), "PLAY_SESSION"));
		assertFalse(c.isEquivalent(new URI("http://minecraft.net/classic/play/1"), "OTHER"));
	}

	@Test
	public void defaultsToTheSettingHostAndFolder() throws Exception {
		// With no attributes the cookie is host-only, and its path is the folder of /login: the
		// last slash is at index 0, so the path becomes /, which an empty request path (read as /)
		// matches.
		Cookie c = new Cookie(new URI("https://minecraft.net/login"), "PLAY_SESSION=x");
		assertTrue(c.matches(new URI("http://minecraft.net")));
		// Being host-only, the cookie refuses the www subdomain, while uriMatches only compares
		// hosts, ignoring case.
		assertFalse(c.matches(new URI("http://www.minecraft.net/")));
		assertTrue(c.uriMatches(new URI("http://MINECRAFT.net/other")));
		assertFalse(c.hasExpired());
	}

	@Test
	public void expiresByMaxAgeOrDate() throws Exception {
		URI uri = new URI("http://minecraft.net/");
		// Max-Age=0 puts the expiry at the current moment, and hasExpired counts an expiry that is
		// not after now as passed.
		assertTrue(new Cookie(uri, "a=1; Max-Age=0").hasExpired());
		assertTrue(new Cookie(uri, "a=1; Expires=Thu, 01 Jan 1970 00:00:00 GMT").hasExpired());
		assertFalse(new Cookie(uri, "a=1; expires=Fri, 31-Dec-2099 23:59:59 GMT").hasExpired());
		// Max-Age comes first and sets the expiry, so the later Expires is skipped; Expires is
		// only read while no expiry is set.
		assertFalse(new Cookie(uri, "a=1; Max-Age=3600; Expires=Thu, 01 Jan 1970 00:00:00 GMT").hasExpired());
	}

	@Test
	public void cookieListSendsMatchingUnexpiredCookiesAndReplacesByName() throws Exception {
		CookieList list = new CookieList();
		URI login = new URI("https://minecraft.net/login");
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Set-Cookie", java.util.Arrays.asList("PLAY_SESSION=old; Path=/", "gone=1; Max-Age=0"));
		// The second put under the same name replaces the old value, and the cookie with Max-Age=0
		// never reaches the header.
		list.put(login, headers);
		headers.put("Set-Cookie", Collections.singletonList("PLAY_SESSION=new; Path=/"));
		list.put(login, headers);
		Map sent = list.get(new URI("http://minecraft.net/classic/list"), new HashMap());
		assertEquals(Collections.singletonList("PLAY_SESSION=new"), sent.get("Cookie"));
		assertEquals("PLAY_SESSION=new", list.getCookie("https://minecraft.net", "PLAY_SESSION").toString());
		// When nothing matches, the returned map has no Cookie entry at all, not an empty one.
		assertNull(list.get(new URI("http://other.example/"), new HashMap()).get("Cookie"));
		headers.put("Set-Cookie", Collections.singletonList("lang=en; Path=/"));
		list.put(login, headers);
		sent = list.get(new URI("http://minecraft.net/classic/list"), new HashMap());
		// Several matching cookies share one header value, joined by a semicolon and a space.
		assertEquals(Collections.singletonList("PLAY_SESSION=new; lang=en"), sent.get("Cookie"));
	}
}
