/*
 * Answers JSON lookups under the d42Options path: item options, item types, value details,
 * filters, a filtered search and a login check. Every endpoint except the login check first reads
 * the user name stored in the D42UserName request attribute and answers unauthorized when it is
 * absent. The data endpoints configure a D42DataHelper builder from the three injected
 * collaborators, choosing filter ids, a value or a search filter, then build it and hand the
 * resulting RestList to prepareOkResponseBody. Any exception inside the guarded block is logged
 * and answered with an empty server error.
 */
package com.evvelia.atlas.common.service;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.D42DataHelper;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.serialization.MapDonor;
import com.evvelia.atlas.common.util.JsonUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("d42Options")
@Consumes({ "application/json" })
@Produces({ "application/json" })
@AnonymousAllowed
public class D42FieldRestService extends D42AbstractRestService
{

    // Set only in the constructor and handed to each new D42DataHelper builder, so no request
    // state is kept between calls.
    private final D42DataManager d42DataManager;
    private final D42SettingsManager d42SettingsManager;
    private final I18nResolver i18n;
    private static final Logger.Log log = Logger.getInstance(D42FieldRestService.class);
    
    public D42FieldRestService(final D42DataManager d42DataManager,
    		final D42SettingsManager d42SettingsManager,
            final I18nResolver i18n) {
        this.d42DataManager = d42DataManager;
        this.d42SettingsManager = d42SettingsManager;
        this.i18n = i18n;
    }

	
	// Lists configuration items for the level ids, narrowed by an optional search term and paged
	// by offset.
	@GET
    @Path("options")
    public Response getOptions(@QueryParam("firstLevelId") Long firstLevelId,
    		 							@QueryParam("secondLevelId") Long secondLevelId,
    		 							@QueryParam("term") String term,
    		 							@QueryParam("offset") Integer offset,
    		 							@QueryParam("type") String type,
    		                            @Context HttpServletRequest request) {
		try
		{
	    	String loggedInUserName = (String) request.getAttribute("D42UserName");
	    	if(loggedInUserName == null)
	    		return buildUnauthorizedResponse();

	    	D42DataHelper.D42DataHelperBuilder helperBuilder = D42DataHelper.create(d42DataManager, d42SettingsManager, i18n)
	    			.filterInfo(firstLevelId, secondLevelId);	
	    	
	    	// The plus here is string concatenation, not addition: a type of "abc" becomes the
	    	// value "abc0", and a missing type becomes "null0".
	    	helperBuilder.value(type + 0L);
	    	
	    	// A missing offset starts the listing from 0.
	    	if(offset == null)
	    		offset = 0;
	        RestList restList = helperBuilder.build().getRestConfigurationItems(term, offset);
	        return prepareOkResponseBody(restList);
		}
		catch (Exception ex)
		{
			log.error("Could not collect options: " + ex.getMessage(), ex);
		}
		// Reached only after an exception, since the success path returns inside the try.
		return Response.serverError().build();
    }

	// Lists the item types available for the given level ids.
	@GET
    @Path("types")
    public Response getTypes(@QueryParam("firstLevelId") Long firstLevelId,
    							  @QueryParam("secondLevelId") Long secondLevelId,
    		                      @Context HttpServletRequest request) {
    	String loggedInUserName = (String) request.getAttribute("D42UserName");
    	if(loggedInUserName == null)
    		return buildUnauthorizedResponse();

    	// This builder setup sits outside the try, so an exception thrown while creating it is not
    	// caught by this method.
    	D42DataHelper.D42DataHelperBuilder helperBuilder = D42DataHelper.create(d42DataManager, d42SettingsManager, i18n)
    			.filterInfo(firstLevelId, secondLevelId);	
    	
    	try
    	{
        	RestList restList = helperBuilder.build().getRestTypes();
    		return prepareOkResponseBody(restList);
    	}
    	catch (Exception ex)
		{
			log.error("Could not collect types: " + ex.getMessage(), ex);
		}
    	return Response.serverError().build();
    }

	// Looks up the details of one value. No level ids come from the caller, so filterInfo always
	// gets 0 for both.
	@GET
    @Path("valueDetails")
    public Response getValueDetails(@QueryParam("value") String value,
    										@Context HttpServletRequest request) {
    	String loggedInUserName = (String) request.getAttribute("D42UserName");
    	if(loggedInUserName == null)
    		return buildUnauthorizedResponse();
    	D42DataHelper.D42DataHelperBuilder helperBuilder = null;
    	try
    	{
        	helperBuilder = D42DataHelper.create(d42DataManager, d42SettingsManager, i18n)
        			.filterInfo(0L, 0L)
            		.value(value);	
            	RestList restList = helperBuilder.build().getRestValueDetails();
                return prepareOkResponseBody(restList);
    
    	}
    	catch (Exception ex)
		{
			log.error("Could not collect value details: " + ex.getMessage(), ex);
		}
    	return Response.serverError().build();
    }

	
	// Maps each filter of the first level to an item keyed by its second-level id and labelled
	// with its name; an empty filter list yields an empty, still successful, list.
	@GET
    @Path("filters")
    public Response getFilters(@QueryParam("firstLevelId") Long firstLevelId,
    							 @Context HttpServletRequest request) {
    	String loggedInUserName = (String) request.getAttribute("D42UserName");
    	if(loggedInUserName == null)
    		return buildUnauthorizedResponse();
    	try
    	{
	    	List<Filter> filtersFiltered = this.d42DataManager.getFirstLevelFilters(firstLevelId);
	    	RestList restList = new RestList();
	    	for(Filter filter : filtersFiltered)
	    	{
	    		RestItem restItem = new RestItem(filter.getSecondLevelId(), filter.getName());
	    		restList.addOption(restItem);
	    	}
	
	        return prepareOkResponseBody(restList);
    	}
    	catch (Exception ex)
		{
			log.error("Could not collect filters: " + ex.getMessage(), ex);
		}
    	return Response.serverError().build();
    }
	
	// After the login check, always answers with an empty list, whatever the name.
	@GET
    @Path("getDeviceIdByName")
    public Response getDeviceIdByName(@QueryParam("name") String name,
    		 @Context HttpServletRequest request) {
    	String loggedInUserName = (String) request.getAttribute("D42UserName");
    	if(loggedInUserName == null)
    		return buildUnauthorizedResponse();
    	RestList fieldOptItems = new RestList();
    	return prepareOkResponseBody(fieldOptItems);
    }
	
	// Runs a search from a JSON body whose keys are read by the steps below; the search term
	// passed on is always null.
	@POST
    @Path("search")
    public Response search(String body,
    		                   @Context HttpServletRequest request) {
    	String loggedInUserName = (String) request.getAttribute("D42UserName");
    	if(loggedInUserName == null)
    		return buildUnauthorizedResponse();

    	D42DataHelper.D42DataHelperBuilder helperBuilder;
		try
		{
			MapDonor mapDonor = JsonUtil.jsonStringToMapDonor(body);
			
			// The type key selects the configuration item type, which in turn shapes the filter
			// built from the same body.
			String key = (String) mapDonor.get("type");
			
			// The offset must arrive as a string holding digits, such as "20"; a missing or
			// non-numeric value throws and ends in a server error.
			Integer offset = Integer.valueOf((String) mapDonor.get("offset"));
			
			ConfigurationItemType ciType = d42DataManager.getConfigurationItemTypeByKey(key);
		
		
			ConfigurationItemFilter ciFilter = new ConfigurationItemFilter(ciType);
			// The filter reads its remaining criteria from the same decoded body.
			ciFilter.loadFromDonor(mapDonor);

	    	helperBuilder =  D42DataHelper.create(d42DataManager, d42SettingsManager, i18n)
	    			.searchFilter(ciFilter);

	    	RestList restList = helperBuilder.build().getRestConfigurationItems(null, offset);
	        return prepareOkResponseBody(restList);
		}
		catch (Exception ex)
		{
			log.error("Could not search: " + ex.getMessage(), ex);
		}
    	return Response.serverError().build();
    }
	
	// Requires no login: reports whether a user name is present as one item keyed result with the
	// text "true" or "false".
	@GET
    @Path("hasLoggedInUser")
    public Response hasLoggedInUser(@Context HttpServletRequest request) {
		RestList fieldOptItems = new RestList();

		String result = "false";
    	String loggedInUserName = (String) request.getAttribute("D42UserName");
    	if(loggedInUserName != null)
    		result = "true";
    	
    	fieldOptItems.addOption(new RestItem("result", result));
    	return prepareOkResponseBody(fieldOptItems);
    }
   
}
