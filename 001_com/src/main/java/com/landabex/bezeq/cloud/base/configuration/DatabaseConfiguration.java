package com.landabex.bezeq.cloud.base.configuration;

/**
 * The "database" block of the verticle config. It is read by field name (VPack) and written by
 * getter name (toJsonObj), so no field starts with "is": both forms then use the same names.
 */
public class DatabaseConfiguration extends BaseConfiguration {

    private String host;
    private int port;
    private String dbname;
    private String graphname;
    private String username;
    private String password;
    private String queries;
    private int poolsize;
    private String env;
    private boolean supportDBConf;
    private boolean standalone;

    public DatabaseConfiguration() {
    }

    @Override
    public String key() {
        return "database";
    }

    /**
     * queries stays null: the templates are then read from the classpath.
     */
    @Override
    public void setDefaultConfiguration() {
        host = "127.0.0.1";
        port = 8529;
        graphname = "none";
        poolsize = 10;
        env = "development";
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDbname() {
        return dbname;
    }

    public String getGraphname() {
        return graphname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getQueries() {
        return queries;
    }

    public int getPoolsize() {
        return poolsize;
    }

    public String getEnv() {
        return env;
    }

    public boolean isSupportDBConf() {
        return supportDBConf;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }
}
