/*
 * Moves cookies between HTTP responses and requests. parseSetCookies reads every Set-Cookie header
 * of a URLConnection into Cookie objects and stamps each one with a domain derived from the
 * request host. writeCookies and addCookieHeader go the other way, joining names and values into a
 * single Cookie header for a URLConnection or an Apache HttpPost. Only the name, value, path,
 * expiry and httpOnly flag are kept; other attributes are dropped.
 */
package com.syvetra.http;

import com.syvetra.pandaavapi.httpclient.Cookie;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.http.client.methods.HttpPost;

public class CookieUtils {
  private static final String SET_COOKIE_HEADER = "Set-Cookie";
  private static final String SEMICOLON = ";";

  private static final String PATH = "path";
  private static final String EXPIRES = "expires";
  private static final String DATE_FORMAT = "EEE, dd-MMM-yyyy hh:mm:ss z";
  private static final String COOKIE_SEPARATOR = "; ";
  private static final String COOKIE_HEADER = "Cookie";
  private static final String HTTP_ONLY = "httpOnly";
  private static final char EQUALS_CHAR = '=';
  private static final String EQUALS = "=";
  private static final char DOT_CHAR = '.';

  public static ArrayList<Cookie> parseSetCookies(URLConnection conn) {
    ArrayList<Cookie> cookies = new ArrayList<Cookie>();
    // On an HTTP connection, header index 0 is the status line, whose key is null and would end
    // the loop at once. Scanning therefore starts at 1 and stops at the first null key.
    int i = 1;

    // The domain is computed once per response and given to every cookie; any Domain attribute in
    // the header is not read.
    String domain = stripFirstLabel(conn.getURL().getHost());

    String headerKey;
    while ((headerKey = conn.getHeaderFieldKey(i)) != null) {
      if (headerKey.equalsIgnoreCase(SET_COOKIE_HEADER)) {
        // Only ';' splits tokens, so an expires date that contains a comma stays whole. Every
        // token after the first keeps its leading space.
        StringTokenizer st = new StringTokenizer(conn.getHeaderField(i), SEMICOLON);

        Cookie cookie = new Cookie();
        boolean validCookie = false;

        if (st.hasMoreTokens()) {
          String token = st.nextToken();
          // The first token must contain '='. The text before the first '=' is the name and
          // everything after it is the value, so 'sid=a=b' gives name 'sid' and value 'a=b'.
          String name = token.substring(0, token.indexOf(EQUALS_CHAR));
          String value = token.substring(token.indexOf(EQUALS_CHAR) + 1, token.length());
          cookie.setName(name);
          cookie.setValue(value);
          cookie.setDomain(domain);
          validCookie = true;
        }

        while (st.hasMoreTokens()) {
          String token = st.nextToken();
          if (token.contains(EQUALS)) {
            // Names are upper-cased and matched with contains, so ' Path' still matches despite
            // its leading space. For example, '; Path=/; HttpOnly' sets the path to '/' and
            // httpOnly to true.
            String name = token.substring(0, token.indexOf(EQUALS_CHAR)).toLowerCase().toUpperCase();
            String value = token.substring(token.indexOf(EQUALS_CHAR) + 1, token.length());
            if (name.contains(PATH.toUpperCase())) {
              cookie.setPath(value);
            } else if (name.contains(EXPIRES.toUpperCase())) {
              cookie.setExpiration(value);
            }
          } else {
            if (token.toUpperCase().contains(HTTP_ONLY.toUpperCase())) {
              cookie.setHttpOnly(true);
            }
          }
        }
        // This is false only when the header value has no tokens, and in that case no cookie is
        // added.
        if (validCookie) {
          cookies.add(cookie);
        }
      }
      i++;
    }
    return cookies;
  }

  /**
   * Must run before the connection connects. Builds one header of the cookies' names and values
   * only: for cookies a=1 with path "/" and b=2 the value is "a=1; b=2". An empty list sets an
   * empty value.
   */
  public static void writeCookies(URLConnection conn, ArrayList<Cookie> cookies) throws IOException {
    StringBuffer sb = new StringBuffer();

    for (Iterator<Cookie> it = cookies.iterator(); it.hasNext();) {
      Cookie thisCookie = (Cookie) it.next();
      sb.append(thisCookie.getName());
      sb.append(EQUALS);
      sb.append(thisCookie.getValue());

      if (it.hasNext()) {
        sb.append(COOKIE_SEPARATOR);
      }
    }

    try {
      conn.setRequestProperty(COOKIE_HEADER, sb.toString());
    } catch (IllegalStateException ise) {
      throw new IOException("Illegal State! Cookies cannot be set on a URLConnection that is already connected. "
          + "Only call setCookies(java.net.URLConnection) AFTER calling java.net.URLConnection.connect().");
    }
  }

  /**
   * Removes the first label of a host that contains more than one dot.<br>
   * E.g. <code>www.domain.com</code> becomes <code>domain.com</code>,<br>
   * while <code>domain.com</code> is returned unchanged.
   *
   * @param domain The domain from which to remove the first label.
   */
  private static String stripFirstLabel(String domain) {
    if (domain.indexOf(DOT_CHAR) != domain.lastIndexOf(DOT_CHAR)) {
      return domain.substring(domain.indexOf(DOT_CHAR) + 1);
    } else {

      return domain;
    }
  }

  public static void addCookieHeader(HttpPost conn, String uri, ArrayList<Cookie> cookies) {
    StringBuffer sb = new StringBuffer();

    // Builds the same string as writeCookies. Because addHeader appends, a second call adds
    // another Cookie header rather than replacing the first.
    for (Iterator<Cookie> it = cookies.iterator(); it.hasNext();) {
      Cookie thisCookie = it.next();
      sb.append(thisCookie.getName());
      sb.append(EQUALS);
      sb.append(thisCookie.getValue());

      if (it.hasNext()) {
        sb.append(COOKIE_SEPARATOR);
      }
    }

    try {
      conn.addHeader(COOKIE_HEADER, sb.toString());
    } catch (IllegalStateException ise) {
      // The IOException escapes unchecked through sneakyThrow even though this method declares no
      // exceptions. The leading throw is never reached, because sneakyThrow always throws.
      throw sneakyThrow(new IOException("Illegal State! Cookies cannot be set on a URLConnection that is already connected. "
          + "Only call setCookies(java.net.URLConnection) AFTER calling java.net.URLConnection.connect()."));
    }
  }

  /**
   * Throws a checked exception without declaring it, so the caller keeps its signature.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original checked exception is thrown unchanged.
    throw (T) thrown;
  }
}
