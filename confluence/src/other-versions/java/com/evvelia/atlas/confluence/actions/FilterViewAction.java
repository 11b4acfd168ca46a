/*
 * Renders a space-admin filter page. `execute` passes the current space key to the filter
 * processor, which fills a `VelocityParameters` holder. Default page parameters for the
 * filter-admin servlet path and the live request and response are then added to that holder. The
 * resulting map is kept in `outputParameters` for the view to read through its getter. All four
 * collaborators arrive through setters and must be set before `execute` runs.
 */
package com.evvelia.atlas.confluence.actions;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.evvelia.atlas.common.manager.D42FilterServletProcessor;
import com.evvelia.atlas.common.model.serialization.VelocityParameters;
import com.evvelia.atlas.common.servlet.ServletContextHelper;
import com.opensymphony.webwork.ServletActionContext;

import java.util.HashMap;
import java.util.Map;

public class FilterViewAction extends SpaceAdminAction {

	private static final long serialVersionUID = 725944124763013968L;

	private D42FilterServletProcessor filterServletProcessor;

	private XsrfTokenValidator tokenValidator;
	private XsrfTokenAccessor tokenAccessor;
	private ApplicationProperties applicationProperties;

	/**
	 * Starts as an empty map, so a view that reads it before `execute` gets an empty map rather
	 * than null.
	 */
	private Map<String, Object> outputParameters = new HashMap<String, Object>();

	@Override
	public String execute() throws Exception {
		Map<String, String> inputParameters = new HashMap<String, String>();
		// Only the space key of this admin action is handed to the processor; no other request
		// parameters are forwarded.
		inputParameters.put("key", getKey());
		VelocityParameters velocityParameters = new VelocityParameters();
		filterServletProcessor.processRequestServletAction(null,
				inputParameters, velocityParameters);
		// Runs after the processor so that both sets of values end up in the same holder. The
		// token accessor and validator go in with the request and response taken from the current
		// WebWork action context.
		ServletContextHelper.addDefaultParameters(tokenAccessor,
				tokenValidator, applicationProperties, velocityParameters,
				"/plugins/servlet/d42/filteradmin",
				ServletActionContext.getRequest(),
				ServletActionContext.getResponse());

		this.outputParameters = velocityParameters.getParameters();
		// `INPUT` is the only outcome returned; exceptions from the processor or the defaults
		// helper propagate out of `execute` instead.
		return INPUT;
	}

	public Map<String, Object> getOutputParameters() {
		return outputParameters;
	}

	public void setTokenValidator(XsrfTokenValidator tokenValidator) {
		this.tokenValidator = tokenValidator;
	}

	public void setTokenAccessor(XsrfTokenAccessor tokenAccessor) {
		this.tokenAccessor = tokenAccessor;
	}

	public void setApplicationProperties(
			ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	public void setFilterServletProcessor(
			D42FilterServletProcessor filterServletProcessor) {
		this.filterServletProcessor = filterServletProcessor;
	}

}
