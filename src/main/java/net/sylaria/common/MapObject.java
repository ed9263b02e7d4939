/*
 * Wraps a HashMap so it can serve as an I_ValuesObject. Plain keys are read back as string
 * parameters, and attributes are stored in the same map under keys prefixed with ATTRI_PREFIX.
 * Both constructors take a servlet context and a request out of the map when they are present
 * under the reserved keys. The query string never stays null, since it defaults to empty.
 */
package net.sylaria.common;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class MapObject implements I_ValuesObject
{
  public static final String ATTRI_PREFIX = "$map_";
  /**
   * Both reserved keys begin with ATTRI_PREFIX, so getAttribute("servletrequest") returns the same
   * object that the constructor stores in servletRequest.
   */
  public static final String SERVLETCONTEXT = "$map_servletcontect";
  public static final String SERVLETREQUEST = "$map_servletrequest";

  private HashMap maps = null;
  private String queryString = null;
  private ServletContext context = null;
  private HttpServletRequest servletRequest = null;

  public MapObject(HashMap maps, String queryString)
  {
    this.maps = maps;
    this.queryString = queryString;
    if (this.queryString == null)
    {
      this.queryString = "";
    }

    // A null map leaves context and request null, and a value of the wrong type under either
    // reserved key fails the cast here.
    if (this.maps != null)
    {
      if (this.maps.containsKey(SERVLETCONTEXT))
      {
        context = (ServletContext) this.maps.get(SERVLETCONTEXT);
      }
      if (this.maps.containsKey(SERVLETREQUEST))
      {
        servletRequest = (HttpServletRequest) this.maps.get(SERVLETREQUEST);
      }
    }
  }

  public MapObject(HashMap maps)
  {
    this.maps = maps;
    this.queryString = "";
    if (this.maps != null)
    {
      if (this.maps.containsKey(SERVLETCONTEXT))
      {
        context = (ServletContext) this.maps.get(SERVLETCONTEXT);
      }
      if (this.maps.containsKey(SERVLETREQUEST))
      {
        servletRequest = (HttpServletRequest) this.maps.get(SERVLETREQUEST);
      }
    }
  }

  public HttpServletRequest getServletRequest()
  {
    return this.servletRequest;
  }

  public ServletContext getServletContext()
  {
    return this.context;
  }

  /**
   * Returns null when the map is null or the key is absent, and a non-String value under the key
   * fails the cast.
   */
  public String getParameter(String name)
  {
    if (maps != null)
    {
      return (String) maps.get(name);
    }
    else
    {
      return null;
    }
  }

  public Object getAttribute(String name)
  {
    return maps.get(ATTRI_PREFIX + name);
  }

  public void setAttribute(String name, Object value)
  {
    maps.put(ATTRI_PREFIX + name, value);
  }

  public String getQueryString()
  {
    return queryString;
  }

  public Object getValueObject()
  {
    return this.maps;
  }

  public int getType()
  {
    return 2;
  }

  public String[] getParameterValues(String name)
  {
    return null;
  }
}
