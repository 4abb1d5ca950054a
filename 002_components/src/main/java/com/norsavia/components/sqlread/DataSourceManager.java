package com.norsavia.components.sqlread;

import com.norsavia.design.Design;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.datasource.DataSourceConfig;
import com.norsavia.utils.datasource.DataSourceConfigListEditorDialog;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.awt.Window;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Pooled database access. One {@link HikariDataSource} is created per
 * "DataSourceClassName|url|user|password" connection identity, lazily on
 * first use, and kept at class scope so it is shared across manager instances.
 */
public class DataSourceManager {
    private static final String DATA_SOURCES_KEY = "SQL_DATA_SOURCES";
    private static final int MAX_POOL_SIZE = 30;
    private static final int MIN_IDLE_CONNECTIONS = 2;

    private static DataSourceManager singleton;
    // Pools live at class scope so they survive replacement of the
    // per-design manager; unused ones are closed by closeUnusedPools.
    private static final HashMap<String, HikariDataSource> pools = new HashMap<String, HikariDataSource>();
    // Exact-spec pools for the host/port/db/user/password path.
    private static final HashMap<String, HikariDataSource> legacyPools = new HashMap<String, HikariDataSource>();

    final WeakReference<Design> designRef;
    DataSourceConfig[] dataSources;
    HashMap<String, DataSourceConfig> dataSourceMap = new HashMap<String, DataSourceConfig>();

    /** One shared manager; replaced when requested for a different design. */
    public static synchronized DataSourceManager getInstance(Design design) {
        // A new manager is built when the design differs from the one held, and also when the held
        // design has been collected. Stale pools are closed only after the new singleton is set,
        // so the in-use set comes from the new design's sources.
        if (singleton == null || singleton.designRef.get() != design) {
            singleton = new DataSourceManager(design);
            closeUnusedPools();
        }
        return singleton;
    }

    private DataSourceManager(Design design) {
        designRef = new WeakReference<Design>(design);
        Object ds = design.getDesignProperty(DATA_SOURCES_KEY);
        if (ds == null) {
            dataSources = new DataSourceConfig[0];
        } else {
            setDataSources((DataSourceConfig[]) ds);
        }
    }

    public void openDataSourceListEditor(Window parent) {
        DataSourceConfigListEditorDialog dialog = new DataSourceConfigListEditorDialog(parent, dataSources);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        // Only action 1 applies the edited configs, stores them on the design and closes the pools
        // they no longer use.
        if (dialog.getAction() == 1) {
            setDataSources(dialog.getConfigs());
            Design design = designRef.get();
            if (design != null) {
                design.setDesignProperty(DATA_SOURCES_KEY, dataSources);
            }
            // closeUnusedPools reads the singleton and the shared pool map, both guarded by the
            // class lock.
            synchronized (DataSourceManager.class) {
                closeUnusedPools();
            }
        }
    }

    private void setDataSources(DataSourceConfig[] configs) {
        dataSources = configs;
        dataSourceMap.clear();
        for (DataSourceConfig cfg : dataSources) {
            // Names are keyed in lower case, so lookups ignore case. Of two names differing only
            // in case, the later one wins.
            dataSourceMap.put(cfg.getName().toLowerCase(), cfg);
        }
    }

    // Credentials are part of the key, so an edited source maps to a fresh pool.
    private static String getPoolKey(DataSourceConfig cfg) {
        // Example key: "cls|url|sa|pw". Changing any of the four parts gives a different key, so
        // the old pool becomes unused and is closed.
        return cfg.getDataSourceClassName() + "|" + cfg.getConnectionUrl() + "|" + cfg.getUsername()
                + "|" + cfg.getPassword();
    }

    /** Closes shared pools no longer referenced by the current config. Call under the class lock. */
    private static void closeUnusedPools() {
        HashSet<String> inUse = new HashSet<String>();
        if (singleton != null) {
            for (DataSourceConfig cfg : singleton.dataSources) {
                inUse.add(getPoolKey(cfg));
            }
        }
        // Removing through the iterator avoids a ConcurrentModificationException. The entry is
        // dropped before closing, so a failed close still forgets the pool.
        Iterator<Map.Entry<String, HikariDataSource>> it = pools.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HikariDataSource> entry = it.next();
            if (!inUse.contains(entry.getKey())) {
                it.remove();
                closeQuietly(entry.getValue());
            }
        }
    }

    /**
     * Close failures are swallowed so one pool cannot stop the others from being closed.
     */
    private static void closeQuietly(HikariDataSource ds) {
        try {
            ds.close();
        } catch (Exception ignore) {
        }
    }

    public String[] getDataSourceNames() {
        String[] names = new String[dataSources.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = dataSources[i].getName();
        }
        // The sort is on a copy; the order of dataSources is unchanged.
        Arrays.sort(names);
        return names;
    }

    private DataSourceConfig getConfig(String name) throws InvalidArgumentException {
        // A null name, or a name that is unknown after trimming, throws InvalidArgumentException.
        DataSourceConfig cfg = name == null ? null : dataSourceMap.get(name.trim().toLowerCase());
        if (cfg == null) {
            throw new InvalidArgumentException("Data source " + name + " not configured in this application");
        }
        return cfg;
    }

    public synchronized int getDataSourceType(String name) throws InvalidArgumentException {
        return getConfig(name).getDataSourceType();
    }

    /**
     * Resolves the configured source's database type. Returns type 1 when no
     * source name is given.
     */
    public static int resolveDatabaseType(Design design, String dataSourceName)
            throws InvalidArgumentException {
        if (dataSourceName != null) {
            return DataSourceManager.getInstance(design).getDataSourceType(dataSourceName);
        }
        return 1;
    }

    /**
     * Shared, lazily-created pooled DataSource for a configured source. The
     * underlying HikariDataSource is closed once the configuration no longer
     * references it; callers only see the java.sql.DataSource interface.
     */
    public synchronized DataSource getDataSource(String name) throws InvalidArgumentException {
        DataSourceConfig cfg = getConfig(name);
        String key = getPoolKey(cfg);
        // The instance lock guards dataSourceMap; the class lock guards the pools shared by every
        // manager. The lock order is always instance, then class.
        synchronized (DataSourceManager.class) {
            HikariDataSource ds = pools.get(key);
            // A pool closed through a returned reference is discarded and rebuilt under the same
            // key.
            if (ds != null && ds.isClosed()) {
                pools.remove(key);
                ds = null;
            }
            if (ds == null) {
                ds = new HikariDataSource();
                ds.setMaximumPoolSize(MAX_POOL_SIZE);
                ds.setMinimumIdle(MIN_IDLE_CONNECTIONS);
                ds.setDataSourceClassName(cfg.getDataSourceClassName());
                ds.addDataSourceProperty("url", cfg.getConnectionUrl());
                // Type 2 omits an empty user or password; other types always pass both, even when
                // empty. Both getters must return non-null here.
                if (cfg.getDataSourceType() == 2) {
                    // Only pass credentials that are actually set.
                    if (!cfg.getUsername().isEmpty()) {
                        ds.addDataSourceProperty("user", cfg.getUsername());
                    }
                    if (!cfg.getPassword().isEmpty()) {
                        ds.addDataSourceProperty("password", cfg.getPassword());
                    }
                } else {
                    ds.addDataSourceProperty("user", cfg.getUsername());
                    ds.addDataSourceProperty("password", cfg.getPassword());
                }
                ds.setPoolName(cfg.getName());
                pools.put(key, ds);
            }
            return ds;
        }
    }

    /**
     * Shared pooled SQL Server DataSource for host/port/database/user/password
     * settings. Keyed by the exact spec so each distinct endpoint gets its own
     * process-wide pool.
     */
    public static synchronized DataSource getSqlServerDataSource(
            String server, int port, String database, String user, String password) {
        // These pools are never closed by closeUnusedPools; they stay open until closeAllPools.
        String key = server + "|" + port + "|" + database + "|" + user + "|" + password;
        HikariDataSource ds = legacyPools.get(key);
        if (ds != null && ds.isClosed()) {
            legacyPools.remove(key);
            ds = null;
        }
        if (ds == null) {
            ds = new HikariDataSource();
            ds.setMaximumPoolSize(MAX_POOL_SIZE);
            ds.setMinimumIdle(MIN_IDLE_CONNECTIONS);
            ds.setDataSourceClassName(SQLServerDataSource.class.getName());
            ds.addDataSourceProperty("serverName", server);
            // The port is passed as a string property.
            ds.addDataSourceProperty("portNumber", String.valueOf(port));
            ds.addDataSourceProperty("databaseName", database);
            ds.addDataSourceProperty("user", user);
            ds.addDataSourceProperty("password", password);
            ds.setPoolName("SqlServer-" + server + "-" + database);
            legacyPools.put(key, ds);
        }
        return ds;
    }

    /** Closes every shared pool. */
    public static synchronized void closeAllPools() {
        // Callers still holding a returned DataSource now hold a closed pool. The next lookup
        // builds a fresh one.
        for (HikariDataSource ds : pools.values()) {
            closeQuietly(ds);
        }
        pools.clear();
        for (HikariDataSource ds : legacyPools.values()) {
            closeQuietly(ds);
        }
        legacyPools.clear();
    }
}
