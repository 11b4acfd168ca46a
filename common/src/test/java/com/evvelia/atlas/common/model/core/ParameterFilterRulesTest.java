/*
 * Tests two model rules: how ParameterFilter expressions match parameter values, and how nested
 * ErrorHolder errors are copied into the parent's parameters. passes() builds a filter on the
 * parameter's own type and calls checkParameter, so each assertion reads as an expression against
 * a value.
 */
package com.evvelia.atlas.common.model.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ReferenceParameterType;
import com.evvelia.atlas.common.model.core.schema.SimpleParameterType;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.VelocityParameters;

import java.util.Map;

import org.junit.Test;

public class ParameterFilterRulesTest {

    /**
     * Only the key is set, because these filters need nothing else from the type.
     */
    private static SimpleParameterType simpleType(String key) {
        SimpleParameterType type = new SimpleParameterType();
        type.setKey(key);
        return type;
    }

    private static boolean passes(String filter, Parameter parameter) {
        return new ParameterFilter(parameter.getType(), true, filter).checkParameter(parameter);
    }

    @Test
    public void expressionsMatchValuesIgnoringCase() {
        SimpleParameter tags = new SimpleParameter(simpleType("tags"));
        tags.setValue("Linux, Production");
        // Parts match text anywhere in the value, ignoring case. A comma needs every part and |
        // needs any part, so "linux,prod" passes on "Linux, Production" and "linux,windows" fails.
        assertTrue(passes("linux,prod", tags));
        assertFalse(passes("linux,windows", tags));
        assertTrue(passes("windows|PROD", tags));
        // | binds looser than the comma, so "windows,mac|linux" means windows and mac, or linux,
        // and it passes through linux.
        assertTrue(passes("windows,mac|linux", tags));
        assertFalse(passes("linux,(windows|mac)", tags));
        // Brackets group a sub-expression with the same rules. The bracket holds through linux, so
        // the result turns on the part after the comma: windows fails and prod passes.
        assertFalse(passes("(linux|x,y|z,w),windows", tags));
        assertTrue(passes("(linux|x,y|z,w),prod", tags));
        // A parameter that has no value fails even a single plain word.
        assertFalse(passes("linux", new SimpleParameter(simpleType("tags"))));

        // A multi parameter passes when any child passes. Its value joins the children's values
        // with a comma and a space, in the order they were added.
        MultiParameter multi = new MultiParameter(tags.getType());
        SimpleParameter other = new SimpleParameter(tags.getType());
        other.setValue("Windows");
        multi.addParameter(other);
        multi.addParameter(tags);
        assertTrue(passes("windows", multi));
        assertEquals("Windows, Linux, Production", multi.getValue());

        ReferenceParameterType rackType = new ReferenceParameterType();
        rackType.setKey("rack");
        ConfigurationItemType rackItemType = new ConfigurationItemType();
        rackItemType.setKey("R");
        ConfigurationItem rackItem = new ConfigurationItem(rackItemType);
        rackItem.setStorageId(3);
        ConfigurationItemParameter rack = new ConfigurationItemParameter(rackType);
        rack.setConfigurationItem(rackItem);
        rack.setValue("Rack A");
        // For a reference, {ref:n} compares n with the referenced item's storage id as a whole
        // number, so 33 does not match 3. A plain part such as "rack a" still matches the value
        // text.
        assertTrue(passes("{ref:3}", rack));
        assertFalse(passes("{ref:33}", rack));
        assertTrue(passes("{ref:4}|rack a", rack));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nestedErrorsReachTheirParents() {
        VelocityParameters output = new VelocityParameters();
        // Two nested holders are created but only "name" gets an error. storeNestedErrors copies
        // it under parameterTypes' "errors" map and leaves out "clean", which stayed empty.
        ErrorHolder parameterTypes = output.getNestedErrorHolder("parameterTypes");
        ErrorHolder name = parameterTypes.getNestedErrorHolder("name");
        parameterTypes.getNestedErrorHolder("clean");
        name.addError("key", "blank");
        // hasErrors on the root sees an error added two levels down.
        assertTrue(output.hasErrors());

        output.storeNestedErrors();
        Map<String, Object> errors = (Map<String, Object>) output.getParameters().get("errors");
        Map<String, Object> nested = (Map<String, Object>) ((Map<String, Object>) errors.get("parameterTypes")).get("errors");
        assertEquals("blank", ((Map<String, Object>) ((Map<String, Object>) nested.get("name")).get("errors")).get("key"));
        assertFalse(nested.containsKey("clean"));
    }
}
