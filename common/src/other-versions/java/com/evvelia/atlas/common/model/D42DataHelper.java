/*
 * Works out, for one field value, which configuration item types are allowed, which items the
 * value refers to, and which option lists to return over REST. It is built through
 * D42DataHelperBuilder, and filterInfo and searchFilter must be given before value, because
 * setValue at once loads the allowed types, which depend on the filter picked by the two level
 * ids. Most results are fetched lazily from D42DataManager and cached in fields (filter, allowed
 * types, resolved items, last option page), and once computed they are kept: setFilterInfo does
 * not clear them. Page size comes from the settings' select limit, or 50 when there are no
 * settings.
 */
package com.evvelia.atlas.common.model;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.ConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.MultiConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.Parameter;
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
    private static final Logger.Log log = Logger.getInstance(D42DataHelper.class);

    private static final String URL_TOKEN = "url";

    private final D42DataManager d42DataManager;
    private final String d42BaseUrl;
    private final I18nResolver i18n;

    /**
     * getFilter loads a filter only when both of these ids are non-null.
     */
    private Long firstLevelId;
    private Long secondLevelId;
    private ConfigurationItemType type;
    private String rawTypeKey;
    /**
     * Sorted set of id strings; it stays null until setValue accepts a value whose type is
     * allowed.
     */
    private Set<String> ids;

    public static D42DataHelperBuilder create(D42DataManager d42DataManager, D42SettingsManager d42SettingsManager, I18nResolver i18n) {
        return new D42DataHelperBuilder(d42DataManager, d42SettingsManager, i18n);
    }

    /**
     * Resolved items keyed by id string; null means not yet loaded, or no type and ids to load.
     */
    private Map<String, ConfigurationItem> configurationItemValues = null;
    private PartialCIList allowedConfigurationItems = null;
    private List<ConfigurationItemType> allowedTypes = null;
    private Filter filter = null;
    private ConfigurationItemFilter searchFilter = null;
    /**
     * term and offset record the arguments of the last option page so getAllowedConfigurationItems
     * can reuse it.
     */
    private String term;
    private int limit;
    private int offset;

    /**
     * Every call changes the same helper instance, and the value methods load data at once, so
     * their results depend on the filter info set before them.
     */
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
            // The ids are appended straight after the key, so key "dev" and ids "3,7" become
            // "dev3,7", the form D42ValueHolder parses.
            d42DataHelper.setValue(type.getKey() + ids);
            return this;
        }

        public D42DataHelperBuilder value(ConfigurationItemType type) throws D42Exception {
            // Appending "0" sends a bare type through the same parsing path as a full value.
            d42DataHelper.setValue(type.getKey() + "0");
            return this;
        }

        public D42DataHelper build() {
            return d42DataHelper;
        }
    }

    private D42DataHelper(D42DataManager d42DataManager, D42SettingsManager d42SettingsManager, I18nResolver i18n) {
        this.i18n = i18n;

        this.d42DataManager = d42DataManager;
        // The page size starts at 50 and is replaced by the settings' select limit when connection
        // info exists; without settings the base URL stays null, which makes every entity URL
        // null.
        limit = D42ConnectionInfo.SELECT_DEFAULT_LIMIT;
        if (d42SettingsManager != null) {
            final D42ConnectionInfo connectionInfo = d42SettingsManager.getConnectionInfo();
            if (connectionInfo != null) {
                limit = connectionInfo.getSelectDefaultLimit();
                d42BaseUrl = connectionInfo.getBaseUrl();
            } else {
                d42BaseUrl = null;
            }
        } else {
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
        // Loaded at most once; a null result is asked for again on every call, because the field
        // stays null.
        if (filter == null && firstLevelId != null && secondLevelId != null) {
            filter = d42DataManager.getFilter(firstLevelId, secondLevelId);
        }
        return filter;
    }

    public Long getSecondLevelId() {
        return secondLevelId;
    }

    public ConfigurationItem getConfigurationItem(final String id) throws D42Exception {
        // When type or ids are missing the map stays null and null is returned.
        if (configurationItemValues == null) {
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
        // The list follows the TreeMap's string order of ids, so "10" comes before "9".
        return new ArrayList<>(configurationItemValues.values());
    }

    private String getEntityUrl(String typeName, String id) {
        if (StringUtils.isNotEmpty(d42BaseUrl)) {
            // Builds the base URL followed by the fixed segments, the type's link component and
            // the id, each added as its own path segment.
            return UriBuilder.fromPath(d42BaseUrl).segment("admin", "rackraj", typeName, id).build().toString();
        } else {
            return null;
        }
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
        } else {
            return null;
        }
    }

    public String getTypeKey() {
        if (type != null) {
            return type.getKey();
        }
        return null;
    }

    public ConfigurationItemType getType() throws D42Exception {
        // With no type chosen from a value, the first allowed type becomes the default and is
        // cached.
        if (type == null) {
            final List<ConfigurationItemType> allowedTypes = getAllowedTypes();
            if (allowedTypes != null && !allowedTypes.isEmpty()) {
                type = allowedTypes.get(0);
            }
        }
        return type;
    }

    public String getValue() {
        if (type != null && ids != null && ids.size() > 0) {
            return type.getKey() + ObjectUtils.stringJoin(",", ids);
        }
        return "";
    }

    public String getNamesString(String prefix) {
        final List<String> names = new ArrayList<>();
        // Expects ids and configurationItemValues to be loaded already; ids with no resolved item
        // are skipped, and names follow the sorted id order, e.g. prefix "#" gives "# A, # B".
        for (final String id : ids) {
            if (configurationItemValues.containsKey(id)) {
                names.add(prefix + " " + configurationItemValues.get(id).getDisplayName());
            }
        }
        return ObjectUtils.stringJoin(", ", names);
    }

    public List<ConfigurationItemType> getAllowedTypes() throws D42Exception {
        // The list stays null while there is no filter, so each call tries again; a type is kept
        // only if the filter has an entry for it that is switched on, in schema order.
        if (allowedTypes == null) {
            final Filter filter = getFilter();
            if (filter != null) {
                allowedTypes = new ArrayList<>();
                for (final ConfigurationItemType type : d42DataManager.getSchema()) {
                    final ConfigurationItemFilter configurationItemFilter = filter.getConfigurationItemFilter(type);
                    if (configurationItemFilter != null && configurationItemFilter.isSwitchedOn()) {
                        allowedTypes.add(type);
                    }
                }
            }
        }
        return allowedTypes;
    }

    private boolean sameAllowedConditions(String term, int offset, int limit) {
        // The limit is compared through getLimit, which stays fixed after construction, so the
        // cached page in practice depends on term and offset alone.
        return StringUtils.equals(this.term, term) && getLimit() == limit && this.offset == offset;
    }

    public PartialCIList getAllowedConfigurationItems(String term, int offset) throws D42Exception {
        // term and offset are stored only after initializeOptions returns, so a D42Exception
        // leaves the previous conditions in place.
        if (allowedConfigurationItems == null || !sameAllowedConditions(term, offset, getLimit())) {
            initializeOptions(term, offset, getLimit());
            this.term = term;
            this.offset = offset;
        }
        return allowedConfigurationItems;
    }

    public PartialCIList getSearchedConfigurationItems(int offset) throws D42Exception {
        // Not cached: every call queries the manager.
        return d42DataManager.getSearchResult(searchFilter, offset, getLimit());
    }

    public RestList getRestTypes() throws D42Exception {
        final RestList options = new RestList();
        List<ConfigurationItemType> types = getAllowedTypes();
        // Without allowed types the result is an empty list with a total of 0.
        if (types == null) {
            types = new ArrayList<ConfigurationItemType>();
        }
        for (final ConfigurationItemType allowedType : types) {
            options.addOption(new RestItem(allowedType.getKey(), i18n.getText(allowedType.getName())));
        }
        options.setOffset(0);
        options.setTotal(types.size());
        // Reports the configured page size, not the number of options.
        options.setLimit(limit);
        return options;
    }

    public RestList getRestValueDetails() {
        final RestList options = new RestList();
        int total = 0;
        // Lists only items already resolved and never starts loading itself; ids that failed to
        // resolve are skipped and not counted in the total.
        if (type != null && ids != null && configurationItemValues != null) {
            for (final String id : ids) {
                final ConfigurationItem configurationItem = configurationItemValues.get(id);
                if (configurationItem != null) {
                    final RestItem restItem = new RestItem(ObjectUtils.longValue(id), configurationItem.getDisplayName());
                    // The URL is null when no base URL is configured.
                    restItem.addParameter(URL_TOKEN, getCIUrl(type, id));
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
        final RestList options = new RestList();
        PartialCIList allowedConfigurationItems;
        // With a search filter set the term is ignored; a search filter with no entries returns an
        // empty list at once, without offset, total or limit being set.
        if (searchFilter == null) {
            allowedConfigurationItems = getAllowedConfigurationItems(term, offset);
        } else {
            if (!searchFilter.iterator().hasNext()) {
                return options;
            }
            allowedConfigurationItems = getSearchedConfigurationItems(offset);
        }
        for (final ConfigurationItem configurationItem : allowedConfigurationItems) {
            final RestItem restItem = new RestItem(configurationItem.getStorageId(), configurationItem.getDisplayName());
            options.addOption(restItem);
        }
        // Total and offset come from the partial list and describe the whole result set, not just
        // this page.
        options.setTotal(allowedConfigurationItems.getTotal());
        options.setOffset(allowedConfigurationItems.getOffset());
        options.setLimit(limit);
        return options;
    }

    private void initializeOptions(String term, int offset, int limit) throws D42Exception {
        final Filter filter = getFilter();
        ConfigurationItemFilter ciFilter = null;
        if (filter != null) {
            // getType may pick the first allowed type as a default here; the second getType call
            // returns that cached choice.
            ciFilter = filter.getConfigurationItemFilter(getType());
        }
        allowedConfigurationItems = d42DataManager.getActiveByType(getType(), ciFilter, term, offset, limit);
    }

    private void initializeValueDetails() throws D42Exception {
        // Without both a type and ids the map is not created and stays as it was.
        if (type != null && ids != null) {
            configurationItemValues = new TreeMap<>();
            final Filter filter = getFilter();
            ConfigurationItemFilter configurationItemFilter = null;
            if (filter != null) {
                configurationItemFilter = filter.getConfigurationItemFilter(type);
            }

            for (final String id : ids) {
                try {
                    // Each id is handled on its own: a non-numeric id or a failed lookup is logged
                    // and skipped, and the other ids still load.
                    final long valueId = Long.valueOf(id);
                    final ConfigurationItem configurationItem = d42DataManager.getByStorageId(valueId, type);
                    if (configurationItem != null) {
                        // The item gets the filter of its own type, and every item it references
                        // through parameters gets the filter of that item's type.
                        configurationItem.applyConfigurationItemFilter(configurationItemFilter);
                        for (final Parameter parameter : configurationItem) {
                            if (parameter instanceof MultiConfigurationItemParameter) {
                                for (final ConfigurationItemParameter ciParameter : ((MultiConfigurationItemParameter) parameter).getCiParameterValues()) {
                                    applyFilterToCiParameter(ciParameter);
                                }
                            } else if (parameter instanceof ConfigurationItemParameter) {
                                applyFilterToCiParameter((ConfigurationItemParameter) parameter);
                            }
                        }
                        configurationItemValues.put(id, configurationItem);
                    }
                } catch (final Exception e) {
                    log.error("Failed to collect the value of id: " + id + " and type " + type, e);
                }
            }
        }
    }

    private void applyFilterToCiParameter(ConfigurationItemParameter parameter) throws D42Exception {
        // getFilter is cached, so calling it for each parameter triggers no further loads after
        // the first.
        final Filter filter = getFilter();
        ConfigurationItemFilter configurationItemFilter = null;
        if (filter != null) {
            configurationItemFilter = filter.getConfigurationItemFilter(parameter.getConfigurationItem().getType());
        }
        parameter.getConfigurationItem().applyConfigurationItemFilter(configurationItemFilter);
    }

    public void setValue(String value) throws D42Exception {
        // Allowed types are loaded first, and a value is taken only if its parsed type is among
        // them; otherwise type and ids stay as they were.
        final List<ConfigurationItemType> allowedTypes = getAllowedTypes();
        if (StringUtils.isNotBlank(value)) {
            final D42ValueHolder holder = D42ValueHolder.createD42FieldValueHolder(d42DataManager.getSchema(), value);
            if (holder != null) {
                // The raw key is recorded even when the type is rejected, so getRawTypeKey can
                // differ from getTypeKey.
                rawTypeKey = holder.getRawTypeKey();
            }
            if (allowedTypes != null && holder != null && allowedTypes.contains(holder.getType())) {
                this.type = holder.getType();
                ids = new TreeSet<>(Arrays.asList(holder.getIds()));
            }
        }
        if (type == null && allowedTypes != null && allowedTypes.size() > 0) {
            this.type = allowedTypes.get(0);
        }
        // Runs even when the value was rejected, rebuilding the item map from whatever type and
        // ids are current.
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
