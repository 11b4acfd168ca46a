/*
 * Parses a compact field value made of a type key followed by comma-separated ids and resolves the
 * key against a Schema. For example "dev12,34" gives the raw key "dev" and the ids "12" and "34".
 * Instances come only from the static factory, which returns null for blank or unparseable input.
 */
package com.evvelia.atlas.common.model;

import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class D42ValueHolder {
    private static final Logger.Log log = Logger.getInstance(D42ValueHolder.class);

    private final ConfigurationItemType type;
    private final String rawTypeKey;
    private final String[] ids;

    public static D42ValueHolder createD42FieldValueHolder(Schema schema, String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        D42ValueHolder d42ValueHolder = null;
        try {
            // A value containing no letter makes find fail and group throw, and the catch below
            // turns that into a logged error and a null result.
            final Pattern p = Pattern.compile("[a-zA-Z]+");
            final Matcher typeKeyMatcher = p.matcher(value);
            typeKeyMatcher.find();
            final String typeKey = typeKeyMatcher.group(); // get the matched substring
            // The ids are whatever follows the key's length, and they are not checked to be
            // numeric; "dev" alone yields one empty id string.
            final String ids = value.substring(typeKey.length());
            d42ValueHolder = new D42ValueHolder(schema, typeKey, ids.split(","));
        } catch (final Exception e) {
            log.error("Field " + value + " could not be parsed");
        }
        return d42ValueHolder;
    }

    private D42ValueHolder(Schema schema, String typeKey, String[] ids) {
        this.rawTypeKey = typeKey;
        // rawTypeKey keeps the parsed text whatever schema.getByKey returns for it; a null schema
        // throws here, and the factory reports that as a parse failure.
        this.type = schema.getByKey(typeKey);
        this.ids = ids;
    }

    @Nonnull
    public String[] getIds() {
        // The internal array itself is returned, so changes made by a caller also change this
        // holder.
        return ids;
    }

    @Nonnull
    public ConfigurationItemType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "D42ValueHolder [type=" + type + ", ids=" + ObjectUtils.stringJoin(",", ids) + "]";
    }

    public String getRawTypeKey() {
        return rawTypeKey;
    }

}
