package com.dordevia.abdiksmod.accessor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes every feature's per-tick work independently fault-isolated: a feature that throws
 * will never break anything else.
 */
public final class FeatureGuard {
    private FeatureGuard() {}

    /**
     * A concurrent set, so run and report may be called from several threads.
     */
    private static final Set<String> reported = ConcurrentHashMap.newKeySet();

    /**
     * Runs {@code action} guarded by the given name: the first throw under that name prints
     * the stack trace to the log, later throws are swallowed silently.
     */
    public static void run(String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            report(what, t);
        }
    }

    public static void report(String what, Throwable t) {
        // Deduplicated by name, not by exception, so a different failure under an already reported
        // name is also silent.
        if (!reported.add(what)) return;
        System.out.println("[AbdiksMod] " + what + " threw and has been skipped - it will keep being skipped "
            + "silently from now on, the rest of the mod is unaffected:");
        t.printStackTrace();
    }

    /** Clears the report dedupe so failures get reported again. */
    public static void forgetReports() {
        reported.clear();
    }
}
