/*
 * Holds string constants for the scope of external calls (in, out) and for runtime or design-time
 * invocation.
 */
package com.wm.app.tn.stats;

public final class StatsConstant {
    private StatsConstant() {}

    /* scope for external components */
    public static final String SCOPE_IN = "in";
    public static final String SCOPE_OUT = "out";

    public static final String INVOKE_TYPE_RUNTIME = "runtime";
    public static final String INVOKE_TYPE_DESIGNTIME = "designtime";

}
