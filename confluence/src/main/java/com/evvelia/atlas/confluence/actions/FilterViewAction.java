/*
 * Struts space-admin action that prepares the model for a filter view page and always returns the
 * input result so that page is shown. On execute it wraps the current space key in an input map
 * and lets the injected filter servlet processor fill a VelocityParameters object. It then adds
 * the shared default parameters, built from the XSRF token objects, the application properties, a
 * servlet path and the live request and response. The filled parameters are kept for the view to
 * read through getOutputParameters. The four setters are injection points, and each must be called
 * before execute, because execute uses those fields directly.
 */
package com.evvelia.atlas.confluence.actions;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.evvelia.atlas.common.manager.D42FilterServletProcessor;
import com.evvelia.atlas.common.model.serialization.VelocityParameters;
import com.evvelia.atlas.common.servlet.ServletContextHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.struts2.ServletActionContext;

public class FilterViewAction extends SpaceAdminAction {

    private static final long serialVersionUID = 725944124763013968L;

    private D42FilterServletProcessor filterServletProcessor;

    private XsrfTokenValidator tokenValidator;

    private XsrfTokenAccessor tokenAccessor;

    private ApplicationProperties applicationProperties;

    /**
     * Starts as an empty map so the view never gets null before execute runs; execute replaces it
     * with the processor's parameters.
     */
    private Map<String, Object> outputParameters = new HashMap<>();

    @Override
    public String execute() throws Exception {
        Map<String, String> inputParameters = new HashMap<>();
        // getKey() is inherited from SpaceAdminAction and is the only input given to the
        // processor.
        inputParameters.put("key", getKey());

        VelocityParameters velocityParameters = new VelocityParameters();

        // The first argument is passed as null; the processor writes its results into
        // velocityParameters rather than returning them.
        filterServletProcessor.processRequestServletAction(null, inputParameters, velocityParameters);
        ServletContextHelper.addDefaultParameters(tokenAccessor, tokenValidator, applicationProperties,
                velocityParameters, "/plugins/servlet/d42/filteradmin", ServletActionContext.getRequest(),
                ServletActionContext.getResponse());

        this.outputParameters = velocityParameters.getParameters();
        // Every call ends in INPUT, so the input result is rendered whether or not parameters were
        // produced.
        return INPUT;
    }

    public Map<String, Object> getOutputParameters() {
        return this.outputParameters;
    }

    public void setTokenValidator(XsrfTokenValidator tokenValidator) {
        this.tokenValidator = tokenValidator;
    }

    public void setTokenAccessor(XsrfTokenAccessor tokenAccessor) {
        this.tokenAccessor = tokenAccessor;
    }

    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public void setFilterServletProcessor(D42FilterServletProcessor filterServletProcessor) {
        this.filterServletProcessor = filterServletProcessor;
    }
}
