/*
 * Builds, for one field context, the view of items from a remote inventory: which item types are
 * allowed, which items are selected, and the option lists sent back over REST. A builder fills the
 * helper: filterInfo supplies the two level ids that getFilter uses to load the Filter, and value
 * or setValue then parses the stored value into a type plus a sorted id set. The filter, the
 * allowed types, the loaded items and the last option page are each fetched lazily and cached in
 * fields. Any call that needs the filter returns null or empty until both level ids are set.
 */
package com.evvelia.atlas.common.model;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.service.RestItem;
import com.evvelia.atlas.common.service.RestList;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.common.util.PartialCIList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;

public class D42DataHelper {
    /**
     * Logs items that fail to load in initializeValueDetails without stopping the rest.
     */
    private static final Logger.Log log = Logger.getInstance(D42DataHelper.class);
    private static final String URL_TOKEN = "url";

    private final D42DataManager d42DataManager;
    private final String d42BaseUrl;
    private final I18nResolver i18n;
    /**
     * Both level ids must be non-null before getFilter will load anything.
     */
    private Long firstLevelId;
    private Long secondLevelId;

    private ConfigurationItemType type;
    private String rawTypeKey;
    /**
     * Sorted as strings, so {"3","12"} iterates as "12","3".
     */
    private Set<String> ids;

    /**
     * Call filterInfo before value: setValue reads the allowed types, and without the level ids
     * they stay null and no type can be matched.
     */
    public static D42DataHelperBuilder create(D42DataManager d42DataManager, D42SettingsManager d42SettingsManager, I18nResolver i18n) {
        return new D42DataHelperBuilder(d42DataManager, d42SettingsManager, i18n);
    }

    /**
     * Items for the selected ids, keyed by id string; stays null until initializeValueDetails runs
     * with both type and ids set.
     */
    private Map<String, ConfigurationItem> configurationItemValues = null;
    /**
     * Last page from getAllowedConfigurationItems, reused while term and offset stay the same.
     */
    private PartialCIList allowedConfigurationItems = null;
    private List<ConfigurationItemType> allowedTypes = null;
    private Filter filter = null;
    private ConfigurationItemFilter searchFilter = null;
    private String term;
    private int limit;
    private int offset;

    public static class D42DataHelperBuilder {
        private final D42DataHelper d42DataHelper;

        public D42DataHelperBuilder(D42DataManager d42DataManager, D42SettingsManager d42SettingsManager, I18nResolver i18n) {
            d42DataHelper = new D42DataHelper(d42DataManager, d42SettingsManager, i18n);
        }

        public D42DataHelperBuilder filterInfo(Long firstLevelId, Long secondLevelId) {
            d42DataHelper.setFilterInfo(firstLevelId, secondLevelId);
            return this;
        }

        public D42DataHelperBuilder searchFilter(ConfigurationItemFilter searchFilter) {
            d42DataHelper.setSearchFilter(searchFilter);
            return this;
        }

        public D42DataHelperBuilder value(String value) throws D42Exception {
            d42DataHelper.setValue(value);
            return this;
        }

        public D42DataHelperBuilder value(ConfigurationItemType type, String ids) throws D42Exception {
            // The stored value format is the type key directly followed by the comma-joined ids.
            d42DataHelper.setValue(type.getKey() + ids);
            return this;
        }

        public D42DataHelperBuilder value(ConfigurationItemType type) throws D42Exception {
            // Appends the digit 0 after the type key, so a key K becomes "K0": that type with a
            // single id "0".
            d42DataHelper.setValue(type.getKey() + 0L);
            return this;
        }

        public D42DataHelper build() {
            return d42DataHelper;
        }
    }

    private D42DataHelper(D42DataManager d42DataManager, D42SettingsManager d42SettingsManager, I18nResolver i18n) {
        this.i18n = i18n;
        this.d42DataManager = d42DataManager;

        // The default limit stays in force unless a connection info object is available; without
        // one, no entity URLs can be built.
        limit = D42ConnectionInfo.SELECT_DEFAULT_LIMIT;
        if (d42SettingsManager != null) {
            D42ConnectionInfo connectionInfo = d42SettingsManager.getConnectionInfo();
            if (connectionInfo != null) {
                limit = connectionInfo.getSelectDefaultLimit();
                d42BaseUrl = connectionInfo.getBaseUrl();
            }
            else {
                d42BaseUrl = null;
            }
        }
        else {
            d42BaseUrl = null;
        }
    }

    public void setFilterInfo(Long firstLevelId, Long secondLevelId) {
        this.firstLevelId = firstLevelId;
        this.secondLevelId = secondLevelId;
    }

    public void setSearchFilter(ConfigurationItemFilter searchFilter) {
        this.searchFilter = searchFilter;
    }

    public Filter getFilter() throws D42Exception {
        if (filter == null && firstLevelId != null && secondLevelId != null) {
            // The result is cached only when non-null, so a null result is fetched again on the
            // next call.
            filter = d42DataManager.getFilter(firstLevelId, secondLevelId);
        }
        return filter;
    }

    public Long getSecondLevelId() {
        return secondLevelId;
    }

    public ConfigurationItem getConfigurationItem(String id) throws D42Exception {
        if (configurationItemValues == null) {
            // This returns null when no type or ids are set, because initializeValueDetails then
            // leaves the map null.
            initializeValueDetails();
        }
        if (configurationItemValues != null) {
            return configurationItemValues.get(id);
        }
        return null;
    }

    public List<ConfigurationItem> getConfigurationItems() throws D42Exception {
        if (configurationItemValues == null) {
            initializeValueDetails();
        }
        if (configurationItemValues == null) {
            return null;
        }
        // Returns a copy in id string order, so callers can change the list without touching the
        // cache.
        return new ArrayList<ConfigurationItem>(configurationItemValues.values());
    }

    private String getEntityUrl(String typeName, String id) {
        if (StringUtils.isNotEmpty(d42BaseUrl)) {
            // With base B, link component T and id 12, this yields B/admin/rackraj/T/12; segment
            // encodes each part as a path segment.
            return UriBuilder.fromPath(d42BaseUrl).segment(new String[]{"admin", "rackraj", typeName, id}).build().toString();
        }
        return null;
    }

    public Set<String> getIds() {
        return ids;
    }

    public String getIdsString() {
        if (ids != null) {
            return ObjectUtils.stringJoin(",", ids);
        }
        return "";
    }

    public boolean isMember(String id) {
        return ids != null && ids.contains(id);
    }

    public String getCIUrl(ConfigurationItemType itemType, String itemId) {
        if (itemType != null && itemId != null) {
            return getEntityUrl(itemType.getLinkComponent(), itemId);
        }
        return null;
    }

    public String getTypeKey() {
        if (type != null) {
            return type.getKey();
        }
        return null;
    }

    public ConfigurationItemType getType() throws D42Exception {
        if (type == null) {
            // With no type set, the first allowed type in schema order is used and then kept.
            List<ConfigurationItemType> allowedTypes = getAllowedTypes();
            if (allowedTypes != null && !allowedTypes.isEmpty()) {
                type = allowedTypes.get(0);
            }
        }
        return type;
    }

    public String getValue() {
        if (type != null && ids != null && ids.size() > 0) {
            // Type key K with ids {"3","12"} gives "K12,3", because the TreeSet orders ids as
            // strings.
            return type.getKey() + ObjectUtils.stringJoin(",", ids);
        }
        return "";
    }

    /**
     * Ids without a loaded item are left out, so the list can be shorter than the id set.
     */
    public String getNamesString(String prefix) {
        List<String> names = new ArrayList<String>();
        for (String id : ids) {
            if (configurationItemValues.containsKey(id)) {
                names.add(prefix + " " + configurationItemValues.get(id).getDisplayName());
            }
        }
        return ObjectUtils.stringJoin(", ", names);
    }

    public List<ConfigurationItemType> getAllowedTypes() throws D42Exception {
        // The list is cached once the filter exists; while the filter is null this returns null
        // and tries again on the next call.
        if (allowedTypes == null) {
            Filter filter = getFilter();
            if (filter != null) {
                allowedTypes = new ArrayList<ConfigurationItemType>();
                for (ConfigurationItemType type : d42DataManager.getSchema()) {
                    ConfigurationItemFilter configurationItemFilter = filter.getConfigurationItemFilter(type);
                    // Schema types with no filter entry, or with their entry switched off, are
                    // left out.
                    if (configurationItemFilter != null && configurationItemFilter.isSwitchedOn()) {
                        allowedTypes.add(type);
                    }
                }
            }
        }
        return allowedTypes;
    }

    private boolean sameAllowedConditions(String term, int offset, int limit) {
        // Since callers always pass getLimit(), in practice only term and offset decide whether
        // the cache is reused.
        return StringUtils.equals(this.term, term) && getLimit() == limit && this.offset == offset;
    }

    public PartialCIList getAllowedConfigurationItems(String term, int offset) throws D42Exception {
        // Any change of term or offset fetches a new page and replaces the cached one.
        if (allowedConfigurationItems == null || !sameAllowedConditions(term, offset, getLimit())) {
            initializeOptions(term, offset, getLimit());
            this.term = term;
            this.offset = offset;
        }
        return allowedConfigurationItems;
    }

    public PartialCIList getSearchedConfigurationItems(int offset) throws D42Exception {

        // The result is not cached; each call queries the manager again.
        return d42DataManager.getSearchResult(searchFilter, offset, getLimit());
    }

    public RestList getRestTypes() throws D42Exception {
        RestList options = new RestList();
        List<ConfigurationItemType> types = getAllowedTypes();
        if (types == null) {
            types = new ArrayList<ConfigurationItemType>();
        }
        for (ConfigurationItemType allowedType : types) {
            // The type name is used as an i18n key, so the label shown is the translated text.
            options.addOption(new RestItem(allowedType.getKey(), i18n.getText(allowedType.getName())));
        }
        options.setOffset(0);
        options.setTotal(types.size());
        options.setLimit(limit);
        return options;
    }

    public RestList getRestValueDetails() {
        final RestList options = new RestList();
        int total = 0;

        // Only items already loaded are listed; this method does not start loading, so the list is
        // empty unless setValue or another getter loaded the details first.
        if (type != null && ids != null && configurationItemValues != null) {
            for (String id : ids) {
                ConfigurationItem configurationItem = configurationItemValues.get(id);
                if (configurationItem != null) {
                    // The item is keyed by the numeric id parsed from the string, and total counts
                    // only the ids that have a loaded item.
                    RestItem restItem = new RestItem(ObjectUtils.longValue(id), configurationItem.getDisplayName());
                    restItem.addParameter("url", getCIUrl(type, id));
                    options.addOption(restItem);
                    total++;
                }
            }
        }
        options.setOffset(0);
        options.setTotal(total);
        options.setLimit(limit);
        return options;
    }

    public RestList getRestConfigurationItems(String term, int offset) throws D42Exception {
        RestList options = new RestList();
        PartialCIList allowedConfigurationItems;
        // Without a search filter, the allowed items for the field filter are paged by term; with
        // one, the search result is paged and the term is ignored.
        if (searchFilter == null) {
            allowedConfigurationItems = getAllowedConfigurationItems(term, offset);
        }
        else {
            if (!searchFilter.iterator().hasNext()) { //if in filter there are no options
                // The early return leaves total, offset and limit unset on the empty list.
                return options;
            }
            allowedConfigurationItems = getSearchedConfigurationItems(offset);
        }
        for (ConfigurationItem configurationItem : allowedConfigurationItems) {
            // Options are keyed by storage id, the same id that getByStorageId looks up when a
            // value is loaded.
            RestItem restItem = new RestItem(configurationItem.getStorageId(), configurationItem.getDisplayName());
            options.addOption(restItem);
        }
        options.setTotal(allowedConfigurationItems.getTotal());
        options.setOffset(allowedConfigurationItems.getOffset());
        options.setLimit(limit);
        return options;
    }

    private void initializeOptions(String term, int offset, int limit) throws D42Exception {

        // Loads active items of the current type, using that type's entry in the field filter, and
        // replaces the cached page.
        allowedConfigurationItems = d42DataManager.getActiveByType(getType(), getFilter().getConfigurationItemFilter(getType()), term, offset, limit);
    }

    private void initializeValueDetails() throws D42Exception {
        if (type != null && ids != null) {
            // A fresh map on each call, so ids dropped from the set do not linger from an earlier
            // load.
            configurationItemValues = new TreeMap<String, ConfigurationItem>();
            ConfigurationItemFilter configurationItemFilter = getFilter().getConfigurationItemFilter(type);
            for (String id : ids) {
                try {
                    // An id that is not a number, or whose lookup throws, is logged and skipped,
                    // so one bad id does not stop the others from loading.
                    long valueId = Long.valueOf(id);
                    ConfigurationItem configurationItem = d42DataManager.getByStorageId(valueId, type);
                    if (configurationItem != null) {
                        // Parameters switched off in this type's filter are removed from the item
                        // before it is cached.
                        configurationItem.applyConfigurationItemFilter(configurationItemFilter);
                        configurationItemValues.put(id, configurationItem);
                    }
                }
                catch (Exception e) {
                    // silent to prevent the whole method failure
                    log.error("Failed to collect the value of id: " + id + " and type " + type, e);
                }
            }
        }
    }

    public void setValue(String value) throws D42Exception {
        List<ConfigurationItemType> allowedTypes = getAllowedTypes();
        if (StringUtils.isNotBlank(value)) {
            D42ValueHolder holder = D42ValueHolder.createD42FieldValueHolder(d42DataManager.getSchema(), value);
            // The raw type key is kept even when the parsed type is not allowed, so callers can
            // still see what was stored.
            rawTypeKey = holder.getRawTypeKey();
            if (allowedTypes != null) {
                // The parsed type and ids are taken only when that type is among the allowed
                // types; otherwise they stay as they were.
                if (holder != null && allowedTypes.contains(holder.getType())) {
                    this.type = holder.getType();
                    this.ids = new TreeSet<String>(Arrays.asList(holder.getIds()));
                }
            }
        }
        // With no type yet, the first allowed type is chosen, but the ids are left as they were,
        // possibly null.
        if (type == null && allowedTypes != null && allowedTypes.size() > 0) {
            this.type = allowedTypes.get(0);
        }
        initializeValueDetails();
    }

    public boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public Long getFirstLevelId() {
        return firstLevelId;
    }

    public int getLimit() {
        return limit;
    }

    public String getRawTypeKey() {
        return rawTypeKey;
    }

}
