// Stand-in for the host's ActiveObjects service: the plug-in's entities on an in-memory HSQLDB database.
package com.evvelia.atlas.standin;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;

import javax.sql.DataSource;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.atlassian.TablePrefix;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.CachingEntityInfoResolverFactory;
import net.java.ao.schema.info.EntityInfoResolverFactory;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * Tables are named as the host names them: "AO_AC8402_" and the entity name in upper case with
 * underscores. Database errors are thrown unchecked, as the host's service does.
 */
public class StandInActiveObjects implements ActiveObjects {
    public static final String TABLE_PREFIX = "AO_AC8402_";
    private static int databaseCount;

    private final EntityManager entityManager;

    public StandInActiveObjects() {
        JDBCDataSource dataSource = new JDBCDataSource();
        // Each instance opens its own empty in-memory database, numbered by nextDatabase, so
        // entities are neither shared between instances nor kept beyond the JVM, unlike the host's
        // database.
        dataSource.setUrl("jdbc:hsqldb:mem:ao" + nextDatabase());
        dataSource.setUser("SA");
        dataSource.setPassword("");
        entityManager = new EntityManager(new HSQLDatabaseProvider(disposable(dataSource)), configuration());
    }

    private static synchronized int nextDatabase() {
        return ++databaseCount;
    }

    private static DisposableDataSource disposable(final DataSource dataSource) {
        return (DisposableDataSource) Proxy.newProxyInstance(StandInActiveObjects.class.getClassLoader(),
                new Class<?>[] {DisposableDataSource.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("dispose")) {
                            return null;
                        }
                        return method.invoke(dataSource, args);
                    }
                });
    }

    private static EntityManagerConfiguration configuration() {
        final TablePrefix prefix = new TablePrefix() {
            public String prepend(String name) {
                return TABLE_PREFIX + name;
            }
        };
        final NameConverters nameConverters = new NameConverters() {
            private final TableNameConverter table = new AtlassianTableNameConverter(prefix);
            private final FieldNameConverter field = new AtlassianFieldNameConverter();
            private final SequenceNameConverter sequence = new AtlassianSequenceNameConverter();
            private final TriggerNameConverter trigger = new AtlassianTriggerNameConverter();
            private final IndexNameConverter index = new AtlassianIndexNameConverter();
            private final UniqueNameConverter unique = new AtlassianUniqueNameConverter();

            public TableNameConverter getTableNameConverter() {
                return table;
            }

            public FieldNameConverter getFieldNameConverter() {
                return field;
            }

            public SequenceNameConverter getSequenceNameConverter() {
                return sequence;
            }

            public TriggerNameConverter getTriggerNameConverter() {
                return trigger;
            }

            public IndexNameConverter getIndexNameConverter() {
                return index;
            }

            public UniqueNameConverter getUniqueNameConverter() {
                return unique;
            }
        };
        return new EntityManagerConfiguration() {
            public boolean useWeakCache() {
                return false;
            }

            public NameConverters getNameConverters() {
                return nameConverters;
            }

            public SchemaConfiguration getSchemaConfiguration() {
                return new DefaultSchemaConfiguration();
            }

            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new CachingEntityInfoResolverFactory();
            }
        };
    }

    private static RuntimeException unchecked(SQLException e) {
        // The host's ActiveObjects wraps a SQLException in its own ActiveObjectsSqlException, but
        // this stub throws an IllegalStateException, so code catching the host's type will not
        // catch these.
        return new IllegalStateException(e.getMessage(), e);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw unchecked(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw unchecked(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        try {
            return entityManager.count(type, query);
        } catch (SQLException e) {
            throw unchecked(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw unchecked(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw unchecked(e);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        try {
            return entityManager.deleteWithSQL(type, criteria, parameters);
        } catch (SQLException e) {
            throw unchecked(e);
        }
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw unchecked(e);
        }
    }
}
