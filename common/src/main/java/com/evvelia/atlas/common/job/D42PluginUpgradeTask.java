/*
 * Base for the plugin's SAL upgrade task: subclasses supply an ordered list of upgrade executors,
 * and doUpgrade runs them one after another. The settings manager, plugin settings factory and
 * data manager are held here for subclasses and their executors to use, and are exposed through
 * getters.
 */
package com.evvelia.atlas.common.job;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.AbstractUpgradeExecutor;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;

import java.util.Collection;
import java.util.List;

public abstract class D42PluginUpgradeTask implements PluginUpgradeTask {

	protected final D42SettingsManager settingsManager;
	protected final PluginSettingsFactory pluginSettingsFactory;
	protected final D42DataManager dataManager;
	
	public D42PluginUpgradeTask(D42SettingsManager settingsManager, PluginSettingsFactory pluginSettingsFactory, D42DataManager dataManager) {
		this.settingsManager = settingsManager;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.dataManager = dataManager;
	}
	
	@Override
	public int getBuildNumber() {
		// Fixed build number reported to SAL, shared by every subclass because none of them
		// overrides it here.
		return 31;
	}

	protected abstract List<AbstractUpgradeExecutor> getExecutors();
	
	@Override
	public Collection<Message> doUpgrade() throws Exception {
		List<AbstractUpgradeExecutor> executors = getExecutors();
		// Executors run in the list's order, and getExecutors is asked afresh on each upgrade run;
		// an exception from one executor propagates out of doUpgrade and the later executors are
		// not run.
		for (AbstractUpgradeExecutor executor : executors) {
			executor.execute();
		}
		return null;
	}

	@Override
	public String getShortDescription() {
		return "Upgrade task for the D42 plugin for JIRA or Confluence";
	}

	/**
	 * @return the settingsManager
	 */
	public D42SettingsManager getSettingsManager() {
		return settingsManager;
	}

	/**
	 * @return the pluginSettingsFactory
	 */
	public PluginSettingsFactory getPluginSettingsFactory() {
		return pluginSettingsFactory;
	}

	/**
	 * @return the dataManager
	 */
	public D42DataManager getDataManager() {
		return dataManager;
	}
}
