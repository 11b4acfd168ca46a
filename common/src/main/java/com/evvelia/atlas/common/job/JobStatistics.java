/*
 * Holds the status, session id and start and finish strings of the last sync job, plus one
 * collection-statistics entry per item type of the schema, and moves them to and from flat
 * parameters. The constructor gives every schema type a not-started entry. loadFromDonor replaces
 * the job fields and rebuilds each type's entry from the same donor. saveToAcceptor and clear
 * handle the job keys first, then each type's entry in schema order. The schema is fixed at
 * construction and decides which types are read and written.
 */
package com.evvelia.atlas.common.job;

import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of the last sync job and the collection figures of every item type of a schema, stored
 * as flat parameters: the job keys below and the "CI_" keys of each type.
 */
public class JobStatistics implements Parameterizable {
    public static final String TOKEN_JOB_STATUS = "jobStatus";
    public static final String TOKEN_JOB_SESSION_ID = "jobSessionId";
    public static final String TOKEN_JOB_STARTED = "jobStarted";
    public static final String TOKEN_JOB_FINISHED = "jobFinished";

    private final Schema schema;
    /**
     * Keyed by type key. LinkedHashMap keeps the schema's iteration order, so saved parameters
     * come out in that order. A later type with a duplicate key replaces the earlier entry.
     */
    private final Map<String, ConfigurationItemCollectionStatistics> statistics = new LinkedHashMap<String, ConfigurationItemCollectionStatistics>();
    private JobStatus status = JobStatus.NOT_STARTED;
    private String sessionId;
    private String started;
    private String finished;

    public JobStatistics(Schema schema) {
        this.schema = schema;
        for (ConfigurationItemType type : schema) {
            statistics.put(type.getKey(), notStarted(type));
        }
    }

    private static ConfigurationItemCollectionStatistics notStarted(ConfigurationItemType type) {
        return new ConfigurationItemCollectionStatistics(type, 0, 0,
                ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus.NOT_STARTED);
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * Never null: a type without figures reads as not started.
     */
    public ConfigurationItemCollectionStatistics getConfigurationItemCollectionStatistics(ConfigurationItemType type) {
        // The lookup goes by key only, so any type object with a matching key gets this entry. An
        // unknown key gets a fresh not-started entry that is not added to the map.
        ConfigurationItemCollectionStatistics result = statistics.get(type.getKey());
        return result != null ? result : notStarted(type);
    }

    @Override
    public void saveToAcceptor(ParameterAcceptor output) {
        output.addParameter(TOKEN_JOB_STATUS, status);
        output.addParameter(TOKEN_JOB_SESSION_ID, sessionId);
        output.addParameter(TOKEN_JOB_STARTED, started);
        output.addParameter(TOKEN_JOB_FINISHED, finished);
        for (ConfigurationItemCollectionStatistics typeStatistics : statistics.values()) {
            typeStatistics.saveToAcceptor(output);
        }
    }

    @Override
    public void loadFromDonor(ParameterDonor input) {
        // NOT_STARTED is passed as the fallback status when the stored value can't be used.
        status = ObjectUtils.enumValue(input.get(TOKEN_JOB_STATUS), JobStatus.class, JobStatus.NOT_STARTED);
        sessionId = ObjectUtils.stringValue(input.get(TOKEN_JOB_SESSION_ID));
        started = ObjectUtils.stringValue(input.get(TOKEN_JOB_STARTED));
        finished = ObjectUtils.stringValue(input.get(TOKEN_JOB_FINISHED));
        // Each schema type reads its own figures from the donor and overwrites the entry made by
        // the constructor. Types outside the schema are not loaded.
        for (ConfigurationItemType type : schema) {
            statistics.put(type.getKey(), new ConfigurationItemCollectionStatistics(type, input));
        }
    }

    @Override
    public void clear(ParameterAcceptor output) {
        output.removeParameter(TOKEN_JOB_STATUS);
        output.removeParameter(TOKEN_JOB_SESSION_ID);
        output.removeParameter(TOKEN_JOB_STARTED);
        output.removeParameter(TOKEN_JOB_FINISHED);
        // Only the types of this object's schema are cleared. Statistics built on a different
        // schema leave the other types' parameters in place.
        for (ConfigurationItemCollectionStatistics typeStatistics : statistics.values()) {
            typeStatistics.clear(output);
        }
    }
}
