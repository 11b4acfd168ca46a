/*
 * Exposes a JSON REST resource under the d42Options path whose endpoints each forward their query
 * parameters, or the raw POST body, together with the servlet request, to one shared
 * D42FieldRestService and return its Response unchanged. The class holds no state besides that
 * service reference, so the endpoints need no particular call order.
 */
package com.evvelia.atlas.confluence.rest;

import com.evvelia.atlas.common.service.D42FieldRestService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The class-level Consumes and Produces annotations apply to every endpoint below, so each one
 * accepts and returns JSON.
 */
@Path("/d42Options")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class D42ConfluenceRestService {

    /**
     * The only collaborator; every endpoint delegates here, so any behaviour change belongs in
     * that service rather than in this class.
     */
    private final D42FieldRestService d42FieldRestService;

    public D42ConfluenceRestService(D42FieldRestService d42FieldRestService) {
        this.d42FieldRestService = d42FieldRestService;
    }

    /**
     * The level ids are boxed Long values, so an omitted query parameter reaches the service as
     * null rather than zero.
     */
    @GET
    @Path("types")
    public Response getTypes(@QueryParam("firstLevelId") Long firstLevelId,
                             @QueryParam("secondLevelId") Long secondLevelId,
                             @Context HttpServletRequest request) {
        return d42FieldRestService.getTypes(firstLevelId, secondLevelId, request);
    }

    @GET
    @Path("filters")
    public Response getFilters(@QueryParam("firstLevelId") Long firstLevelId,
                               @Context HttpServletRequest request) {
        return d42FieldRestService.getFilters(firstLevelId, request);
    }

    /**
     * The offset is an Integer for the same reason, so callers that omit it pass null on to the
     * service.
     */
    @GET
    @Path("options")
    public Response getOptions(@QueryParam("firstLevelId") Long firstLevelId,
                               @QueryParam("secondLevelId") Long secondLevelId,
                               @QueryParam("term") String term,
                               @QueryParam("offset") Integer offset,
                               @QueryParam("type") String type,
                               @Context HttpServletRequest request) {
        return d42FieldRestService.getOptions(firstLevelId, secondLevelId, term, offset, type, request);
    }

    @GET
    @Path("valueDetails")
    public Response getValueDetails(@QueryParam("value") String value, @Context HttpServletRequest request) {
        return d42FieldRestService.getValueDetails(value, request);
    }

    @GET
    @Path("hasLoggedInUser")
    public Response hasLoggedInUser(@Context HttpServletRequest request) {
        return d42FieldRestService.hasLoggedInUser(request);
    }

    /**
     * The body is taken as an unparsed String, and reading or validating it is left entirely to
     * the service.
     */
    @POST
    @Path("search")
    public Response search(String body, @Context HttpServletRequest request) {
        return d42FieldRestService.search(body, request);
    }

    @GET
    @Path("getDeviceIdByName")
    public Response getDeviceIdByName(@QueryParam("name") String name, @Context HttpServletRequest request) {
        return d42FieldRestService.getDeviceIdByName(name, request);
    }

}
