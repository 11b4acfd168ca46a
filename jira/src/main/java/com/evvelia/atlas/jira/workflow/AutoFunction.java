/*
 * Workflow post function that reserves an IP address in a Device42 subnet chosen on the issue and
 * records it back on the issue. execute reads the source, destination and error field ids from the
 * function arguments. It checks that the source holds exactly one subnet and that a Device42
 * connection is configured, then asks Device42 for an address. That address is fetched as a
 * configuration item, stored in the data manager, and a reference to it is written into the
 * destination field. Each failure goes through setError, which writes the message to the error
 * field and an issue comment and then throws, so later steps are skipped. Exceptions are caught
 * and logged at the end of execute instead of reaching the workflow.
 */
package com.evvelia.atlas.jira.workflow;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.D42ValueHolder;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.remote.Device42ClientException;
import com.evvelia.atlas.common.remote.Device42RestClient;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.common.util.PartialCIList;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class AutoFunction extends AbstractJiraFunctionProvider {

    private static final Logger.Log log = Logger.getInstance(AutoFunction.class);

    private static final String IP_TAG = "ip";
    private static final String IP_DOQL_START = "view_ipaddress_v1.ip_address = inet '";
    private static final String IP_DOQL_END = "'";

    /**
     * Type keys compared against the parsed source value and used to look up the IP configuration
     * item type.
     */
    private static final String SUBNET_KEY = "SN";
    private static final String IP_KEY = "IP";

    private final CustomFieldManager customFieldManager;
    private final D42SettingsManager settingsManager;
    private final D42DataManager dataManager;
    private final CommentManager commentManager;
    private final JiraAuthenticationContext authenticationContext;

    public AutoFunction(CustomFieldManager customFieldManager, D42SettingsManager settingsManager, D42DataManager dataManager, CommentManager commentManager, JiraAuthenticationContext authenticationContext) {
        this.customFieldManager = customFieldManager;
        this.settingsManager = settingsManager;
        this.dataManager = dataManager;
        this.commentManager = commentManager;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Returns null when the argument is blank; otherwise the field is looked up by its stored id.
     */
    private CustomField getCustomFieldFromArguments(Map<?, ?> args, String key) {
        String customFieldId = ObjectUtils.stringValue(args.get(key));
        if (!StringUtils.isBlank(customFieldId)) {
            return customFieldManager.getCustomFieldObject(customFieldId);
        }
        return null;
    }

    /**
     * Always throws after recording the message, so each check in execute ends the run there; the
     * throw is caught by execute's outer handler.
     */
    private void setError(MutableIssue issue, CustomField errorField, String message) throws D42Exception {
        setMessage(issue, errorField, message);
        throw new D42Exception(message);
    }

    /**
     * The error field is set only when both the issue and the field exist. The comment is added
     * only for an issue that already has an id.
     */
    private void setMessage(MutableIssue issue, CustomField errorField, String message) {
        if (issue != null && errorField != null) {
            issue.setCustomFieldValue(errorField, message);
        }
        if (issue != null && issue.getId() != null) {
            commentManager.create(issue, authenticationContext.getLoggedInUser(), message, false);
        }
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        try {
            CustomField sourceField = getCustomFieldFromArguments(args, AutoFunctionFactory.TOKEN_SOURCE_CUSTOM_FIELD);
            CustomField destinationField = getCustomFieldFromArguments(args, AutoFunctionFactory.TOKEN_DESTINATION_CUSTOM_FIELD);
            CustomField errorField = getCustomFieldFromArguments(args, AutoFunctionFactory.TOKEN_ERROR_CUSTOM_FIELD);

            Object issueObject = transientVars.get("issue");
            MutableIssue issue = null;
            if (issueObject instanceof MutableIssue) {
                issue = (MutableIssue) issueObject;
            } else {
                setError(issue, errorField, "No issue provided");
            }
            if (sourceField == null) {
                setError(issue, errorField, "Custom field D42 has been deleted. You need to update the post function or delete it.");
            }
            // sourceField is non-null here because the check above throws otherwise.
            String sourceValue = ObjectUtils.stringValue(issue.getCustomFieldValue(sourceField));
            if (sourceValue == null) {
                setError(issue, errorField, "You should fill the data in the custom field " + sourceField.getName());
            }
            final D42ValueHolder sourceHolder = D42ValueHolder.createD42FieldValueHolder(dataManager.getCollectableSchema(), sourceValue);
            // The source must parse to the subnet type; any other type, or none, stops the run.
            if (sourceHolder.getType() == null || !SUBNET_KEY.equals(sourceHolder.getType().getKey())) {
                setError(issue, errorField, "You should select Subnet in the field " + sourceField.getName());
            }
            // Exactly one id is required because only the first is passed to acquireIpAddress.
            if (sourceHolder.getIds().length != 1) {
                setError(issue, errorField, "You should select only one Subnet in the field " + sourceField.getName() + " to generate the ip address");
            }
            D42ConnectionInfo d42ConnectionInfo = settingsManager.getConnectionInfo();
            if (d42ConnectionInfo == null || !d42ConnectionInfo.isConfigured()) {
                setError(issue, errorField, "Device42 connection is not configured");
            }
            Device42RestClient restClient = new Device42RestClient(d42ConnectionInfo.getBaseUrl(), d42ConnectionInfo.getUsername(), d42ConnectionInfo.getPassword(), d42ConnectionInfo.getDefaultLimit());
            String ip = null;
            try {
                // A Device42ClientException from this call or the follow-up query is caught below
                // and reported through setError.
                ip = restClient.acquireIpAddress(sourceHolder.getIds()[0]);
                if (StringUtils.isBlank(ip)) {
                    setError(issue, errorField, "Could not get ip address for specified network");
                }
                ConfigurationItemType ipType = dataManager.getConfigurationItemTypeByKey(IP_KEY);
                if (ipType == null) {
                    // A missing IP type only records a message. The run then continues to the
                    // success message without filling the destination field.
                    setMessage(issue, errorField, "IP address type was not found");
                } else {
                    Schema schema = dataManager.getSchema();
                    PartialCIList newIpList = restClient.get(schema, ipType, 1L, 0L, null,
                            IP_DOQL_START + StringEscapeUtils.escapeSql(ip) + IP_DOQL_END);
                    // The fetched list is stored before the emptiness check, so the store update
                    // happens even when the error below follows.
                    dataManager.createOrUpdateCIs(newIpList, false);
                    if (newIpList.isEmpty()) {
                        setError(issue, errorField, "IP was aquired successfully: " + ip + ", but could not sync it with JIRA cache. Please ask the administrator to resync Device42 integration iteratively.");
                    }
                    if (destinationField != null) {
                        // The list is non-empty here because the check above throws otherwise. The
                        // stored value joins type key and storage id: key IP and storage id 17
                        // give IP17.
                        final ConfigurationItem newIp = newIpList.get(0);
                        final String newIpValue = newIp.getType().getKey() + newIp.getStorageId();
                        issue.setCustomFieldValue(destinationField, newIpValue);
                    }
                }
            } catch (Device42ClientException e) {
                log.error("Failed to execute ip address aquire", e);
                setError(issue, errorField, e.getMessage());
            }
            // Reached by every run that did not throw, including the missing-type case, and
            // overwrites any earlier message in the error field.
            setMessage(issue, errorField, "IP was aquired successfully: " + ip);
        } catch (Exception e) {
            log.error("Could not execute d42 post function: " + e.getMessage(), e);
        }
    }

}
