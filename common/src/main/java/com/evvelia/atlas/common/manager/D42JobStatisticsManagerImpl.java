/*
 * Stores the sync job's state under one PluginSettings key, so the job thread and the admin pages
 * read and write the same values. A run gets an id from generateSessionId and passes it to
 * startJob, which records it. The run then passes the same id to setJobStatus, so a run that has
 * been replaced by a forced start can no longer change the status. startJob, setJobStatus and
 * abortCurrentJob are synchronized on this instance, which makes their read-then-write one step
 * within it. Per-type statistics and last-updated times are written without that lock.
 */
package com.evvelia.atlas.common.manager;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.job.ConfigurationItemCollectionStatistics;
import com.evvelia.atlas.common.job.JobStatistics;
import com.evvelia.atlas.common.job.JobStatus;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.serialization.PluginSettingsAcceptor;
import com.evvelia.atlas.common.model.serialization.PluginSettingsDonor;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.Date;
import java.util.UUID;

/**
 * Keeps the job state in the plug-in's own settings, in the layout of JobStatistics. Last-updated
 * times are kept per type key, in milliseconds.
 */
public class D42JobStatisticsManagerImpl implements D42JobStatisticsManager {
    static final String SETTINGS_KEY = "com.evvelia.atlas.jobstatistics";
    private static final String TOKEN_PENDING_MANUALLY = "pendingManually";
    /**
     * A type whose key is k has its time stored under "lastUpdated_k".
     */
    private static final String TOKEN_LAST_UPDATED_PREFIX = "lastUpdated_";

    private final PluginSettingsFactory pluginSettingsFactory;

    public D42JobStatisticsManagerImpl(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    private PluginSettings getSettings() {
        // A settings object is created on each call and nothing is cached in this class.
        return pluginSettingsFactory.createSettingsForKey(SETTINGS_KEY);
    }

    @Override
    public String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public synchronized boolean startJob(Schema schema, String jobSessionId, boolean forceRun, boolean fullRescan) {
        // With forceRun the stored session id is replaced even while a run is under way, so the
        // old run's later non-forced setJobStatus calls are ignored.
        if (getCurrentJobStatus().isRunning() && !forceRun) {
            return false;
        }
        PluginSettingsAcceptor acceptor = new PluginSettingsAcceptor(getSettings());
        acceptor.addParameter(JobStatistics.TOKEN_JOB_SESSION_ID, jobSessionId);
        acceptor.addParameter(JobStatistics.TOKEN_JOB_STATUS, JobStatus.STARTED);
        acceptor.addParameter(JobStatistics.TOKEN_JOB_STARTED, ObjectUtils.formatDate(new Date()));
        // The previous run's finish time is cleared, so a new run shows none until setJobStatus
        // stamps one.
        acceptor.removeParameter(JobStatistics.TOKEN_JOB_FINISHED);
        return true;
    }

    @Override
    public JobStatus getCurrentJobStatus() {
        // Falls back to NOT_STARTED when the stored value gives no JobStatus.
        return ObjectUtils.enumValue(getSettings().get(JobStatistics.TOKEN_JOB_STATUS), JobStatus.class, JobStatus.NOT_STARTED);
    }

    @Override
    public synchronized void setJobStatus(String jobSessionId, JobStatus status, boolean force) {
        PluginSettings settings = getSettings();
        JobStatus current = getCurrentJobStatus();
        // Without force, the call is dropped when the session id differs from the stored one, or
        // when the stored status is CANCELLED or ROLLBACK. For example, after abortCurrentJob has
        // stored CANCELLED, a non-forced call from the same run leaves CANCELLED in place.
        if (!force && (!ObjectUtils.stringValue(jobSessionId).equals(settings.get(JobStatistics.TOKEN_JOB_SESSION_ID))
                || current == JobStatus.CANCELLED || current == JobStatus.ROLLBACK)) {
            return;
        }
        PluginSettingsAcceptor acceptor = new PluginSettingsAcceptor(settings);
        acceptor.addParameter(JobStatistics.TOKEN_JOB_STATUS, status);
        // Only a status that is not running gets a finish time. A running status keeps the finish
        // field as startJob left it.
        if (!status.isRunning()) {
            acceptor.addParameter(JobStatistics.TOKEN_JOB_FINISHED, ObjectUtils.formatDate(new Date()));
        }
    }

    @Override
    public boolean isPendingManually() {
        return ObjectUtils.booleanValue(getSettings().get(TOKEN_PENDING_MANUALLY), false);
    }

    @Override
    public void setPendingManually(boolean pendingManually) {
        new PluginSettingsAcceptor(getSettings()).addParameter(TOKEN_PENDING_MANUALLY, pendingManually);
    }

    @Override
    public Date getLastUpdatedTime(ConfigurationItemType type) {
        Object millis = getSettings().get(TOKEN_LAST_UPDATED_PREFIX + type.getKey());
        // The time is stored as epoch milliseconds and turned back into a Date here. A missing
        // entry gives null.
        return millis == null ? null : new Date(ObjectUtils.longValue(millis));
    }

    @Override
    public void setLastUpdatedTime(String jobSessionId, ConfigurationItemType type, Date lastUpdated) {
        new PluginSettingsAcceptor(getSettings()).addParameter(TOKEN_LAST_UPDATED_PREFIX + type.getKey(),
                lastUpdated == null ? null : lastUpdated.getTime());
    }

    @Override
    public JobStatistics getCurrentJobStatistics(Schema schema) {
        JobStatistics jobStatistics = new JobStatistics(schema);
        jobStatistics.loadFromDonor(new PluginSettingsDonor(getSettings()));
        return jobStatistics;
    }

    @Override
    public void updateConfigurationItemStatistics(Schema schema, String jobSessionId, ConfigurationItemType type, long collected, long total,
                                                  ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus status) {
        // The counts are written in ConfigurationItemCollectionStatistics's own layout, into the
        // same settings that getCurrentJobStatistics loads.
        new ConfigurationItemCollectionStatistics(type, collected, total, status).saveToAcceptor(new PluginSettingsAcceptor(getSettings()));
    }

    @Override
    public void clearJobStatistics(JobStatistics jobStatistics) {
        PluginSettingsAcceptor acceptor = new PluginSettingsAcceptor(getSettings());
        jobStatistics.clear(acceptor);
        // Each type in the statistics' schema also loses its last-updated time, so
        // getLastUpdatedTime returns null for it afterwards.
        for (ConfigurationItemType type : jobStatistics.getSchema()) {
            acceptor.removeParameter(TOKEN_LAST_UPDATED_PREFIX + type.getKey());
        }
    }

    @Override
    public synchronized boolean abortCurrentJob() {
        JobStatus current = getCurrentJobStatus();
        // Only these three states can be cancelled. In any other state nothing is written and the
        // method returns false.
        if (current == JobStatus.STARTED || current == JobStatus.SCANNING || current == JobStatus.POST_PROCESSING) {
            new PluginSettingsAcceptor(getSettings()).addParameter(JobStatistics.TOKEN_JOB_STATUS, JobStatus.CANCELLED);
            return true;
        }
        return false;
    }
}
