package com.evvelia.atlas.common.util;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * A query that joins the same entity several times under different aliases, e.g. the parameter
 * table once per searched parameter. A plain Query keeps one join and one alias per entity class.
 * Each join here takes the alias last set for its class; while the joins are rendered, getAlias
 * answers the alias of the join being rendered.
 */
public class MultiQuery extends Query {
    private static final long serialVersionUID = 1L;
    /**
     * The field placeholder of a plain Query.select(), which ActiveObjects replaces by the entity's
     * primary key.
     */
    private static final String DEFAULT_FIELDS = primaryKeyPlaceholder();

    private final List<JoinEntry> joinEntries = new ArrayList<JoinEntry>();
    private transient JoinEntry renderedJoin;

    public MultiQuery() {
        super(QueryType.SELECT, DEFAULT_FIELDS);
    }

    public static MultiQuery select() {
        return new MultiQuery();
    }

    private static String primaryKeyPlaceholder() {
        try {
            Field field = Query.class.getDeclaredField("PRIMARY_KEY_FIELD");
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unsupported ActiveObjects version", e);
        }
    }

    @Override
    public Query join(Class<? extends RawEntity<?>> join, String on) {
        joinEntries.add(new JoinEntry(join, super.getAlias(join), on));
        return this;
    }

    @Override
    public String getAlias(Class<? extends RawEntity<?>> table) {
        JoinEntry current = renderedJoin;
        if (current != null && current.getKey().equals(table)) {
            return current.alias;
        }
        return super.getAlias(table);
    }

    /**
     * Every join in the order added; the same class may appear more than once.
     */
    @Override
    public Map<Class<? extends RawEntity<?>>, String> getJoins() {
        return new AbstractMap<Class<? extends RawEntity<?>>, String>() {
            @Override
            public Set<Entry<Class<? extends RawEntity<?>>, String>> entrySet() {
                return new AbstractSet<Entry<Class<? extends RawEntity<?>>, String>>() {
                    @Override
                    public Iterator<Entry<Class<? extends RawEntity<?>>, String>> iterator() {
                        final Iterator<JoinEntry> entries = joinEntries.iterator();
                        return new Iterator<Entry<Class<? extends RawEntity<?>>, String>>() {
                            public boolean hasNext() {
                                if (!entries.hasNext()) {
                                    renderedJoin = null;
                                    return false;
                                }
                                return true;
                            }

                            public Entry<Class<? extends RawEntity<?>>, String> next() {
                                renderedJoin = entries.next();
                                return renderedJoin;
                            }
                        };
                    }

                    @Override
                    public int size() {
                        return joinEntries.size();
                    }
                };
            }
        };
    }

    private static final class JoinEntry extends AbstractMap.SimpleImmutableEntry<Class<? extends RawEntity<?>>, String> {
        private static final long serialVersionUID = 1L;
        private final String alias;

        JoinEntry(Class<? extends RawEntity<?>> type, String alias, String on) {
            super(type, on);
            this.alias = alias;
        }
    }
}
