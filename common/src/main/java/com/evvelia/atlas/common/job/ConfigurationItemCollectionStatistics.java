/*
 * Holds collection progress for one configuration item type: a collected count, a total count and
 * a status. It is written to and read from a flat parameter store under keys built from the type.
 * saveToAcceptor, loadFromDonor and clear all use the same three keys, so a record saved for one
 * type can be reloaded or removed by an instance built for that same type.
 */
package com.evvelia.atlas.common.job;

import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.ObjectUtils;

public class ConfigurationItemCollectionStatistics implements Parameterizable {

    public static String CI_PREFIX = "CI_";

    public static String COLLECTED_COUNT = "collected";

    public static String TOTAL_COUNT = "total";

    public static String COLLECTION_STATUS = "collectionStatus";

    public ConfigurationItemCollectionStatistics(final ConfigurationItemType type, final long collected, final long total, final ConfigurationItemCollectionStatus collectionStatus) {
        this.type = type;
        this.collected = collected;
        this.total = total;
        this.collectionStatus = collectionStatus;
    }

    /**
     * The type is assigned before loadFromDonor because every parameter key is built from
     * this.type; with the order swapped, getParameterKey would throw a NullPointerException on
     * this.type.getKey().
     */
    public ConfigurationItemCollectionStatistics(final ConfigurationItemType type, final ParameterDonor input) {
        this.type = type;
        loadFromDonor(input);
    }

    /**
     * Each status carries a message key string, returned by getI18n, for showing the status as
     * text.
     */
    public enum ConfigurationItemCollectionStatus {
        NOT_STARTED("com.evvelia.atlas.page.settings.status.ci.notstarted"),
        COLLECTING("com.evvelia.atlas.page.settings.status.ci.scanning"),
        DONE("com.evvelia.atlas.page.settings.status.ci.done"),
        ERROR("com.evvelia.atlas.page.settings.status.ci.error"),
        SKIPPED("com.evvelia.atlas.page.setting.status.ci.skipped");

        private final String i18n;

        ConfigurationItemCollectionStatus(final String i18n) {
            this.i18n = i18n;
        }

        public String getI18n() {
            return i18n;
        }
    }

    private final ConfigurationItemType type;

    long collected;

    long total;

    ConfigurationItemCollectionStatus collectionStatus;

    long getCollected() {
        return collected;
    }

    long getTotal() {
        return total;
    }

    public ConfigurationItemCollectionStatus getCollectionStatus() {
        return collectionStatus;
    }

    public ConfigurationItemType getType() {
        return type;
    }

    /**
     * The prefix, the type key and the key part are joined with no separator. For a type whose key
     * is "rack", COLLECTED_COUNT gives "CI_rackcollected".
     */
    private String getParameterKey(final String keyPart) {
        return CI_PREFIX + this.type.getKey() + keyPart;
    }

    @Override
    public void saveToAcceptor(final ParameterAcceptor output) {
        // All three values go under type-specific keys, so statistics for different types can sit
        // side by side in one acceptor.
        output.addParameter(getParameterKey(COLLECTED_COUNT), collected);
        output.addParameter(getParameterKey(TOTAL_COUNT), total);
        output.addParameter(getParameterKey(COLLECTION_STATUS), collectionStatus);
    }

    @Override
    public void loadFromDonor(final ParameterDonor input) {
        this.collected = ObjectUtils.longValue(input.get(getParameterKey(COLLECTED_COUNT)));
        this.total = ObjectUtils.longValue(input.get(getParameterKey(TOTAL_COUNT)));
        // The status is stored as the enum object and turned back into the enum here with
        // ObjectUtils.enumValue.
        this.collectionStatus = ObjectUtils.enumValue(input.get(getParameterKey(COLLECTION_STATUS)), ConfigurationItemCollectionStatus.class, null);
    }

    @Override
    public void clear(final ParameterAcceptor output) {
        // Removes the same three keys that saveToAcceptor writes.
        output.removeParameter(getParameterKey(COLLECTED_COUNT));
        output.removeParameter(getParameterKey(TOTAL_COUNT));
        output.removeParameter(getParameterKey(COLLECTION_STATUS));
    }
}
