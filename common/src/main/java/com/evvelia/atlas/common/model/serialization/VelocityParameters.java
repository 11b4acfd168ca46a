package com.evvelia.atlas.common.model.serialization;

/**
 * The parameters and errors handed to a Velocity template: getParameters() is the template
 * context, so templates read $errors, $errorMessages and every parameter by its key.
 */
public class VelocityParameters extends MapParameters {
}
