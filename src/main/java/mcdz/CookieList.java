/*
 * CookieHandler that keeps cookies in an in-memory linked list. put parses each Set-Cookie value
 * into a Cookie and replaces a stored one with a matching URI and the same name. get builds a
 * single Cookie request header from unexpired cookies that match the request URI and deletes
 * expired ones while it scans. getCookie looks up one stored cookie by location and name;
 * matching, expiry and formatting are left to the Cookie class.
 */
package mcdz;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages a list of cookies.  Cookies hang around until they expire.
 */
class CookieList extends CookieHandler {
  
  /**
   * The list of cookies to store.
   */
  private List /* Cookie */ cookieJar;
  
  /**
   * Our cookie list. 
   */
  CookieList() {
    super();
    cookieJar = new LinkedList();   
  }
  
  /**
   * Puts cookies from the "Set-Cookie" headers of a connection into our
   * cookie list, replacing any stored cookie with the same URI and name.
   */
  @Override
  public void put(URI uri, Map headerMap) throws IOException {
    List setCookies = null;
    for (Object key : headerMap.keySet()) {
      // header names are case-insensitive: servers may send Set-cookie
      if ("Set-Cookie".equalsIgnoreCase((String)key)) setCookies = (List)headerMap.get(key);
    }
    // A null list means the response set no cookies, and the jar is left unchanged.
    if (setCookies != null) {
      Cookie cookie;
      Iterator iterator;
      for (iterator = setCookies.iterator(); iterator.hasNext();) {
        cookie = new Cookie(uri, (String)iterator.next());      
        Cookie oldCookie;
        Iterator oldIterator;
        for (oldIterator = cookieJar.iterator(); oldIterator.hasNext();) { 
          oldCookie = (Cookie)oldIterator.next(); 
          if (cookie.uriMatches(oldCookie.getURI()) 
            && cookie.getName().equals(oldCookie.getName())) {
            oldIterator.remove();
            // Stops after the first replaced entry; the new cookie is appended at the end of the
            // list either way.
            break;
          }
        }
        cookieJar.add(cookie);
      }
    }    
  }

  /**
   * Gets all the matching cookies as a single "Cookie" header line,
   * dropping expired cookies along the way.
   */
  @Override
  public Map get(URI uri, Map headerMap) throws IOException {
    StringBuilder sb = new StringBuilder();
    Iterator /* Cookie */ iterator = cookieJar.iterator();
    Cookie cookie;
    while (iterator.hasNext()) {
      cookie = (Cookie)iterator.next();
      if (cookie.hasExpired()) {
        iterator.remove();
        continue;
      }
      if (cookie.matches(uri)) {
        if (sb.length() > 0) {
          // Several matches are joined with a semicolon and space into one header value.
          sb.append("; ");
        }
        sb.append(cookie.toString());
      }
    }
    
    // The caller's map is copied so it is not modified; the returned map is read-only and has no
    // Cookie entry when nothing matched.
    headerMap = new HashMap(headerMap);
    if (sb.length() > 0) {
      List cookieList = Collections.singletonList(sb.toString());      
      headerMap.put("Cookie", cookieList);
    }
    return Collections.unmodifiableMap(headerMap);
  }

  public Cookie getCookie(String location, String name) {
    try {
      // A malformed location prints the exception and yields null, the same result as no match.
      return getCookie(new URI(location), name);
    } catch (URISyntaxException e) {
      System.out.println("URI syntax exception: " + e);
      return null;
    } 
  }
    
  public Cookie getCookie(URI uri, String name) {
    Iterator /* Cookie*/ iterator = cookieJar.iterator();
    Cookie cookie;
    while (iterator.hasNext()) {
      cookie = (Cookie)iterator.next(); 
      // Returns the first equivalent cookie in insertion order, or null if none is equivalent.
      if (cookie.isEquivalent(uri, name)) {
        return cookie;
      }
    }
    return null;
  }
}
