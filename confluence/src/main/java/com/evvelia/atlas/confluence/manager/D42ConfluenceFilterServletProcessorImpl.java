/*
 * Adapts the shared filter servlet processor to Confluence, where the first filter level is a
 * space looked up by its key and the second level is a template filter id. Each override writes
 * errors and resolved values into the ErrorHolder and returns 0 when no id could be resolved. The
 * view is rendered from a fixed Velocity template.
 */
package com.evvelia.atlas.confluence.manager;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42FilterServletProcessorImpl;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.Map;

public class D42ConfluenceFilterServletProcessorImpl extends D42FilterServletProcessorImpl {
  /**
   * Path of the Velocity template that getViewKey returns for rendering this processor's view.
   */
  protected static final String VM_VIEW = "/com/evvelia/atlas/confluence/templates/action/admin/filter/filter-servlet-view.vm";
  public static final String TOKEN_SPACE_KEY = "key";

  protected final SpaceManager spaceManager;

  public D42ConfluenceFilterServletProcessorImpl(D42DataManager d42DataManager, I18nResolver i18n, SpaceManager spaceManager, D42SettingsManager settingsManager) {
    super(d42DataManager, i18n, settingsManager);
    this.spaceManager = spaceManager;
  }

  @Override
  protected void addSecondLevelOptions(long firstLevelId, ErrorHolder errorHolder) throws D42Exception {
    // Puts the filters belonging to the given first-level id under "filters" for the view.
    errorHolder.addParameter("filters", d42DataManager.getFirstLevelFilters(firstLevelId));
  }

  @Override
  protected long getFirstLevelFilter(Map<String, String> parameters, ErrorHolder errorHolder) {
    // When checkTemplate returns true, no space is resolved and 0 is returned.
    if (checkTemplate(parameters, errorHolder)) {
      return 0L;
    }
    final String spaceKey = parameters.get(TOKEN_SPACE_KEY);

    Space space = null;

    if (spaceKey != null)
      space = spaceManager.getSpace(spaceKey);

    // A missing key and an unknown space produce the same error message and a result of 0.
    if (spaceKey == null || space == null) {
      errorHolder.addErrorMessage(i18n.getText("com.evvelia.atlas.confluence.space.section.error.empty.space"));
      return 0L;
    } else {
      errorHolder.addParameter(TOKEN_SPACE_KEY, space.getKey());

      // A firstLevelId sent along must match the resolved space: if the key resolves to space id
      // 98305, a firstLevelId of "12" adds the error and returns 0, while "98305" passes.
      if (parameters.containsKey("firstLevelId")) {
        final long firstLevelId = ObjectUtils.longValue(parameters.get("firstLevelId"), 0L);
        if (firstLevelId != space.getId()) {
          errorHolder.addErrorMessage(i18n.getText("com.evvelia.atlas.confluence.space.section.error.empty.space"));

          return 0L;
        }
      }

      // The resolved space id is stored under firstLevelId next to the key and also returned as
      // the first-level filter.
      errorHolder.addParameter("firstLevelId", space.getId());

      return space.getId();
    }
  }

  @Override
  protected long getSecondLevelFilter(Map<String, String> parameters, ErrorHolder errorHolder, boolean isRequired) {
    // An absent secondLevelId yields 0, with an error on that field only when the caller requires
    // it; otherwise the id comes from the shared template-filter lookup.
    if (parameters.get("secondLevelId") == null) {
      if (isRequired) {
        errorHolder.addError("secondLevelId", i18n.getText("com.evvelia.atlas.confluence.space.section.error.empty.filter"));
      }
      return 0L;
    } else {
      return getSecondLevelTemplateFilterId(parameters);
    }
  }

  @Override
  protected String getViewKey() {
    return VM_VIEW;
  }
}
