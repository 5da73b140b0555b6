/*
 * Holds one named SQL query, its SQL script, which can be replaced after construction, and a flag
 * marking it stateless or stateful.
 */
package com.github.renvator.flink.vvp;

/**
 * A Renvator query with its SQL script.
 */
public class RenvatorQuery {
    private final String name;
    private String sqlScript;
    private final boolean stateless;

    public RenvatorQuery(boolean stateless, String name, String sqlScript) {
        this.name = name;
        this.sqlScript = sqlScript;
        this.stateless = stateless;
    }

    public boolean isStateless() {
        return stateless;
    }

    public String getName() {
        return name;
    }

    /**
     * Puts the flag in front of the name, so a stateless "q1" becomes "Stateless-q1" and a
     * stateful one "Stateful-q1".
     */
    public String getNameWithPrefix() {
        if (stateless) {
            return "Stateless-" + name;
        }
        return "Stateful-" + name;
    }

    public String getSqlScript() {
        return sqlScript;
    }

    public void setSqlScript(String sqlScript) {
        this.sqlScript = sqlScript;
    }
}
