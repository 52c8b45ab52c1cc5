/*
 * One cookie parsed from a Set-Cookie header value: name, value, domain, path and expiry. The
 * domain and path default to the host and folder of the URI that set it.
 */
package mcdz;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Cookie {

  private static final String[] DATE_FORMATS = {
    "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE, dd-MMM-yy HH:mm:ss zzz"
  };

  private URI uri;
  private String name;
  private String value;
  private String domain;
  private String path;
  private Date expires;
  private boolean hostOnly = true;

  Cookie(URI uri, String header) {
    this.uri = uri;
    String[] attributes = header.split(";");
    String[] pair = attributes[0].split("=", 2);
    name = pair[0].trim();
    value = pair.length > 1 ? pair[1].trim() : "";
    domain = uri.getHost().toLowerCase();
    path = pathOf(uri);
    int slash = path.lastIndexOf('/');
    path = slash > 0 ? path.substring(0, slash) : "/";
    for (int i = 1; i < attributes.length; i++) {
      String[] attribute = attributes[i].split("=", 2);
      String key = attribute[0].trim().toLowerCase();
      String setting = attribute.length > 1 ? attribute[1].trim() : "";
      if (key.equals("domain") && setting.length() > 0) {
        domain = (setting.startsWith(".") ? setting.substring(1) : setting).toLowerCase();
        hostOnly = false;
      } else if (key.equals("path") && setting.length() > 0) {
        path = setting;
      } else if (key.equals("max-age")) {
        try {
          expires = new Date(System.currentTimeMillis() + Long.parseLong(setting) * 1000L);
        } catch (NumberFormatException e) {
          System.out.println("Bad cookie max-age: " + setting);
        }
      } else if (key.equals("expires") && expires == null) {
        expires = parseDate(setting);
      }
    }
  }

  private static String pathOf(URI uri) {
    String p = uri.getPath();
    return (p == null || p.length() == 0) ? "/" : p;
  }

  private static Date parseDate(String text) {
    for (String format : DATE_FORMATS) {
      try {
        return new SimpleDateFormat(format, Locale.US).parse(text);
      } catch (ParseException e) {
        // try the next form
      }
    }
    System.out.println("Bad cookie date: " + text);
    return null;
  }

  public String getName() {
    return name;
  }

  public URI getURI() {
    return uri;
  }

  public boolean hasExpired() {
    return expires != null && !expires.after(new Date());
  }

  /** Whether the other URI is on the same host as the one that set this cookie. */
  public boolean uriMatches(URI other) {
    return other.getHost() != null && other.getHost().equalsIgnoreCase(uri.getHost());
  }

  /** Whether this cookie goes with a request to the URI: its host is in the domain, its path under the path. */
  public boolean matches(URI request) {
    String host = request.getHost();
    if (host == null) {
      return false;
    }
    host = host.toLowerCase();
    if (!host.equals(domain) && (hostOnly || !host.endsWith("." + domain))) {
      return false;
    }
    String requestPath = pathOf(request);
    return requestPath.startsWith(path)
      && (path.endsWith("/") || requestPath.length() == path.length() || requestPath.charAt(path.length()) == '/');
  }

  public boolean isEquivalent(URI location, String cookieName) {
    return name.equals(cookieName) && matches(location);
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
