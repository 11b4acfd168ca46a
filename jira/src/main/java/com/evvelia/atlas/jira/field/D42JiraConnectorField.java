/*
 * A custom text field type whose stored text is decoded against the data manager's collectable
 * schema into a typed list of storage ids. For changelogs, each id is looked up and written as a
 * translated type name with the item's display name, one per line, and the parent's plain text
 * behaviour is used when nothing resolves. For rendering, the inherited template parameters gain a
 * data helper built from the issue's project, the field id and the current value, plus two global
 * plugin settings for the accordion switch and text size.
 */
package com.evvelia.atlas.jira.field;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.D42DataHelper;
import com.evvelia.atlas.common.model.D42ValueHolder;
import com.evvelia.atlas.common.model.core.ConfigurationItem;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class D42JiraConnectorField extends GenericTextCFType {

    private final D42DataManager d42DataManager;
    private final D42SettingsManager d42SettingsManager;
    private final I18nResolver i18n;
    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * Keys in the global plugin settings, read on every render; their stored values are cast to
     * String and may be null when never set.
     */
    protected static final String D42_ACCORDION_SWITCH_PROPERTY_KEY = "com.evvelia.atlas.customfield.accordion.switch";
    protected static final String D42_CF_TEXT_SIZE_PROPERTY_KEY = "com.evvelia.atlas.customfield.text.size";

    public D42JiraConnectorField(
            final CustomFieldValuePersister customFieldValuePersister,
            final GenericConfigManager genericConfigManager,
            final TextFieldCharacterLengthValidator textFieldCharacterLengthValidator,
            final D42DataManager d42DataManager,
            final D42SettingsManager d42SettingsManager,
            final I18nResolver i18n,
            final PluginSettingsFactory pluginSettingsFactory) {
        super(customFieldValuePersister, genericConfigManager);

        this.d42DataManager = d42DataManager;
        this.d42SettingsManager = d42SettingsManager;
        this.i18n = i18n;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Override
    public String getChangelogValue(final CustomField field, final String value) {
        // Null or blank values skip decoding and go straight to the parent's changelog text.
        if (StringUtils.isNotBlank(value)) {

            // A null holder adds no lines, so the method falls through to the parent.
            final D42ValueHolder holder = D42ValueHolder.createD42FieldValueHolder(d42DataManager.getCollectableSchema(), value);

            final StringBuilder changelogValue = new StringBuilder();
            if (holder != null) {
                for (final String option : holder.getIds()) {

                    ConfigurationItem configurationItem = null;
                    // Long.valueOf throws on a non-numeric id, and the lookup may throw too;
                    // either way the item stays null and only that id is dropped. For ids "12" and
                    // "x", only item 12 produces a line.
                    try {
                        configurationItem = d42DataManager.getByStorageId(Long.valueOf(option), holder.getType());
                    }
                    catch (final Exception e) {
                    }

                    if (configurationItem != null) {
                        // Each line is the translated type name, a colon and the display name.
                        // Every line, the last included, ends with a newline.
                        changelogValue.append(i18n.getText(holder.getType().getName()) + ": " + configurationItem.getDisplayName());
                        changelogValue.append("\n");
                    }
                }
            }

            // An empty builder means no id resolved, so the parent's rendering of the raw value is
            // used instead.
            if (changelogValue.length() > 0) {
                return changelogValue.toString();
            }
        }

        return super.getChangelogValue(field, value);
    }

    @Override
    public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField customField, final FieldLayoutItem fieldLayoutItem) {
        final Map<String, Object> parameters = super.getVelocityParameters(issue, customField, fieldLayoutItem);

        // The project id stays 0 when there is no issue or the issue has no project, so the helper
        // always receives a number.
        Long projectId = 0L;
        if ((issue != null) && (issue.getProjectId() != null)) {
            projectId = issue.getProjectId();
        }

        // The builder is scoped to this project and field before any value is set.
        final D42DataHelper.D42DataHelperBuilder dataHelperBuilder = D42DataHelper.create(d42DataManager, d42SettingsManager, i18n).filterInfo(projectId, customField.getIdAsLong());
        Object value = null;
        if ((issue != null) && (customField != null)) {
            value = issue.getCustomFieldValue(customField);
        }

        // The value is passed as its string form. Any exception it raises is swallowed, so the
        // helper is still built, just without a value.
        if (value != null) {
            try {
                dataHelperBuilder.value(value.toString());
            }
            catch (final Exception e) {
            }
        }

        parameters.put("helper", dataHelperBuilder.build());

        // Settings are fetched fresh on each call, and null values are put into the parameters
        // unchanged.
        final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        final String enableAccordion = (String) pluginSettings.get(D42_ACCORDION_SWITCH_PROPERTY_KEY);
        final String textSize = (String) pluginSettings.get(D42_CF_TEXT_SIZE_PROPERTY_KEY);
        parameters.put("enableAccordion", enableAccordion);
        parameters.put("textSize", textSize);

        return parameters;
    }

}
