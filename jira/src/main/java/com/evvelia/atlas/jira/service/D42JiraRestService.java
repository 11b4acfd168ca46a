/*
 * REST resource under the d42field path that reports the D42 connector custom fields and the Jira
 * issues that reference a given D42 item. Both endpoints require the D42UserName request attribute
 * set by D42SDAuthRemoverCustomFilter and answer unauthorized without it. getIssues builds one JQL
 * query per D42 field and runs it through legacySearch as the user whose key is in that attribute.
 * It then re-parses each issue's field value with D42ValueHolder to keep only exact type and id
 * matches.
 */
package com.evvelia.atlas.jira.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.query.Query;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.D42ValueHolder;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.serialization.JsonParameters;
import com.evvelia.atlas.common.service.D42AbstractRestService;
import com.evvelia.atlas.common.service.RestItem;
import com.evvelia.atlas.common.service.RestList;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("d42field")
@Consumes({"application/json"})
@Produces({"application/json"})
@AnonymousAllowed
public class D42JiraRestService extends D42AbstractRestService {
    private final static Logger.Log log = Logger.getInstance(D42JiraRestService.class);
    // Parameter name under which each issue item records the id of the D42 field through which it
    // was found.
    public static final String FIELD_ID_TOKEN = "fieldId";
    private final D42JiraSettingsManager d42JiraSettingsManager;
    private final SearchService searchService;
    private final D42DataManager dataManager;

    public D42JiraRestService(D42JiraSettingsManager d42JiraSettingsManager,
                              SearchService searchService,
                              D42DataManager dataManager) {
        this.d42JiraSettingsManager = d42JiraSettingsManager;
        this.searchService = searchService;
        this.dataManager = dataManager;
    }

    @GET
    @Path("fields")
    public Response getFields(@Context HttpServletRequest request) {
        // The filter sets this attribute only when it found a logged-in user.
        if (request.getAttribute(D42SDAuthRemoverCustomFilter.D42_USER_NAME) == null) {
            return buildUnauthorizedResponse();
        }
        List<CustomField> d42Fields = d42JiraSettingsManager.getD42CustomFields();
        RestList restList = new RestList();
        for (CustomField d42Field : d42Fields) {
            // Each field becomes a RestItem holding its numeric id and its name, in
            // getD42CustomFields order.
            restList.addOption(new RestItem(d42Field.getIdAsLong(), d42Field.getName()));
        }
        return prepareOkResponseBody(restList);
    }

    private SearchResults legacySearch(Query query, Object userNameObj) throws Exception {
        SearchResults result = null;
        // the search method signature differs between Jira versions, so it is resolved via reflection
        try {
            // newer API
            Method method = searchService.getClass().getMethod("search", ApplicationUser.class, Query.class, PagerFilter.class);
            // The attribute holds a user key, so the user is resolved by key, and a null attribute
            // searches with a null user.
            ApplicationUser appUser = (userNameObj == null) ? null
                    : ComponentAccessor.getUserManager().getUserByKey(userNameObj.toString());
            // The unlimited pager asks for all matching issues in one call. A return value that is
            // not a SearchResults leaves result null.
            Object objResult = method.invoke(searchService, appUser, query, PagerFilter.getUnlimitedFilter());
            if (objResult instanceof SearchResults) {
                result = (SearchResults)objResult;
            }

        } catch (Exception e) {
            // fall back to the older API
            Method userUtilsGetUserMethod =  UserUtils.class.getMethod("getUser", String.class);
            Object user = (userNameObj == null) ? null : userUtilsGetUserMethod.invoke(null, userNameObj);
            Method searchMethod = searchService.getClass().getMethod("search", User.class, Query.class, PagerFilter.class);
            log.debug("Search query " + query.getWhereClause());
            Object objResult = searchMethod.invoke(searchService, user, query, PagerFilter.getUnlimitedFilter());
            if (objResult instanceof SearchResults) {
                result = (SearchResults) objResult;
            }
        }
        return result;
    }

    @GET
    @Path("issues")
    public Response getIssues(@Context HttpServletRequest request, @QueryParam("type") String typeName,
                              @QueryParam("id") Long id) throws D42Exception {
        RestList restList = new RestList();
        Object userNameObj = request.getAttribute(D42SDAuthRemoverCustomFilter.D42_USER_NAME);
        if (userNameObj == null) {
            return buildUnauthorizedResponse();
        }
        try {
            // Without both type and id, the loop is skipped and an empty list is returned.
            if (id != null && typeName != null) {
                ConfigurationItemType type = dataManager.getConfigurationItemTypeByName(typeName);
                List<CustomField> d42Fields = d42JiraSettingsManager.getD42CustomFields();
                for (CustomField d42Field : d42Fields) {
                    // build query
                    JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
                    // The LIKE conditions are only a text match on the field value for the type
                    // name and the id, so each hit is checked again below by parsing the stored
                    // value.
                    builder
                            .where()
                            .customField(d42Field.getIdAsLong()).like(typeName).and().customField(d42Field.getIdAsLong()).like(id)
                    ;

                    SearchResults searchResults = null;
                    log.debug("search started");
                    searchResults = legacySearch(builder.buildQuery(), userNameObj);
                    log.debug("found " + searchResults.getTotal() + " objects");
                    // the results accessor name differs between Jira versions
                    Method method;
                    try {
                        // newer API
                        method = SearchResults.class.getMethod("getIssues");
                    } catch (Exception e) {
                        // older API
                        method = SearchResults.class.getMethod("getResults");
                    }
                    Object results = method.invoke(searchResults);
                    // Both accessors are treated as returning a List of Issue, and the cast is
                    // unchecked.
                    List<Issue> issues = (List<Issue>)results;
                    for (Issue issue : issues) {
                        String value = ObjectUtils.stringValue(issue.getCustomFieldValue(d42Field));
                        if (StringUtils.isNotBlank(value)) {
                            D42ValueHolder valueHolder = D42ValueHolder.createD42FieldValueHolder(dataManager.getCollectableSchema(), value);
                            // The parsed value must name the same item type that was resolved from
                            // typeName and list the requested id among its ids. Ids are compared
                            // as strings, so id 17 matches an entry "17" exactly.
                            if (type.equals(valueHolder.getType())) {
                                if (valueHolder.getIds() != null) {
                                    List<String> ids = Arrays.asList(valueHolder.getIds());
                                    if (ids.contains(id.toString())) {
                                        // Each match records the issue id and key, the field id,
                                        // the summary, and the reporter and assignee keys (an
                                        // empty string when unset). It also records the status
                                        // name and the creation time. An issue referenced through
                                        // two D42 fields appears once per field, told apart by
                                        // fieldId.
                                        RestItem restItem = new RestItem();
                                        restItem.setId(issue.getId());
                                        restItem.setKey(issue.getKey());
                                        restItem.addParameter(FIELD_ID_TOKEN, d42Field.getId());
                                        restItem.addParameter("summary", issue.getSummary());
                                        restItem.addParameter("reporter", issue.getReporter() != null ? issue.getReporter().getKey() : "");
                                        restItem.addParameter("assignee", issue.getAssignee() != null ? issue.getAssignee().getKey() : "");
                                        restItem.addParameter("status", issue.getStatus().getSimpleStatus().getName());
                                        restItem.addParameter("created", issue.getCreated());
                                        restList.addOption(restItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown while searching or parsing is logged and returned as a JSON
            // error message inside an OK response, not as an error status.
            JsonParameters errorResult = new JsonParameters();
            errorResult.addErrorMessage("Exception: " + e.getMessage());
            log.error("Exception: " + e.getMessage(), e);
            return prepareOkResponseBody(errorResult.getJsonObject().toString());
        }
        return prepareOkResponseBody(restList);
    }
}
