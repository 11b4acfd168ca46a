/*
 * A servlet filter that limits plugin requests to spaces listed in plugin settings. It records the
 * logged-in user's key as a request attribute and finds the space from the referer's query, either
 * from spaceKey or from pageId/draftId resolved through SpaceManager. It answers 403 when the
 * restriction is on and the space is unknown or not in the comma list. Any exception in these
 * steps also yields 403; otherwise the request passes down the chain.
 */
package com.evvelia.atlas.confluence.manager;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class D42ConfluenceRestrictFilter implements Filter {
  public static final String D42_USER_NAME = "D42UserName";

  private final PluginSettingsFactory pluginSettingsFactory;
  private final SpaceManager spaceManager;

  public D42ConfluenceRestrictFilter(PluginSettingsFactory pluginSettingsFactory, SpaceManager spaceManager) {
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.spaceManager = spaceManager;
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

    try {
      ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

      if (confluenceUser != null) {
        // Lets later handlers read the user's key; anonymous requests get no attribute.
        servletRequest.setAttribute(D42_USER_NAME, confluenceUser.getKey());
      }

      String referer = ((HttpServletRequest)servletRequest).getHeader("referer");
      // The space comes from the referer's query string, not the request URL; no referer or no
      // query means no space.
      String query = referer != null ? new URL(referer).getQuery() : null;

      String[] params = query != null ? query.split("&") : new String[0];
      long pageId = 0;
      String spaceKey = null;
      //get our space key, directly or from the page ID
      for (String param : params)
      {
        // The first parameter whose text contains spaceKey, pageId or draftId decides, and the
        // loop stops there.
        if (param.contains("spaceKey"))
        {
          // A parameter with nothing after = throws here, as does a non-numeric pageId below, and
          // both end in the 403 of the catch block.
          spaceKey = param.split("=")[1];
          break;
        }
        else if (param.contains("pageId") || param.contains("draftId"))
        {
          pageId = Long.parseLong(param.split("=")[1]);
          spaceKey = spaceManager.getSpaceFromPageId(pageId);
          break;
        }
      }
      String allowed = (String)pluginSettings.get("d42_restrict_spaces");
      String enable = (String)pluginSettings.get("d42_restrict_spaces_enable");
      if(allowed != null && enable != null) {
        // Applies only with both settings present and enable set to on; e.g. an allowed list of
        // DOC,OPS admits OPS but rejects a request whose space is unknown.
        if (enable.equals("on") && (spaceKey == null || !Arrays.asList(allowed.split(",")).contains(spaceKey))) {
          ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
      }
    } catch (Exception e) {
      ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    filterChain.doFilter(servletRequest, servletResponse);
  }

  @Override
  public void destroy() {
  }
}
