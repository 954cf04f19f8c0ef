package com.dordevia.abdiksmod.updaterhelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Standalone updater helper, run as a separate process. It waits for the parent client process to exit
 * before touching its jar, then moves the staged jar over the target jar.
 *
 * <p><b>Argument shape:</b> {@code parentPid targetJarPath stagedJarPath} - the PID to wait on, the live
 * jar path to replace, and the staged jar to move into its place.</p>
 */
public final class UpdaterHelper {
    /** Maximum total time to wait for the parent client process to exit before giving up entirely. */
    private static final long MAX_WAIT_MILLIS = 120_000L;

    /** Total swap retry attempts before giving up entirely (~15 seconds at {@link #SWAP_RETRY_DELAY_MILLIS}). */
    private static final int MAX_SWAP_ATTEMPTS = 30;

    /** Pause between swap retries. */
    private static final long SWAP_RETRY_DELAY_MILLIS = 500L;

    private UpdaterHelper() {
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("[abdiksmod-updater-helper] expected 3 args: parentPid targetJarPath stagedJarPath");
            System.exit(1);
            return;
        }

        final long parentPid;
        try {
            parentPid = Long.parseLong(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("[abdiksmod-updater-helper] invalid parentPid: " + args[0]);
            System.exit(1);
            // Never reached, since exit does not return, but it lets the compiler treat parentPid
            // as definitely assigned below.
            return;
        }
        Path target = Path.of(args[1]);
        Path staged = Path.of(args[2]);

        // Checked before waiting, so a missing staged jar fails at once instead of after up to two
        // minutes of waiting.
        if (!Files.isRegularFile(staged)) {
            System.err.println("[abdiksmod-updater-helper] staged file missing, nothing to swap: " + staged);
            System.exit(1);
            return;
        }

        // This returns on exit, timeout or interrupt alike, so the swap is attempted even if the
        // parent may still be running.
        waitForParentExit(parentPid);

        // Bounded retry loop that swaps the staged jar over the target, retrying after each IOException.
        // An interrupt while waiting between attempts ends the loop early.
        for (int attempt = 0; attempt < MAX_SWAP_ATTEMPTS; attempt++) {
            try {
                // A failed move leaves the staged jar in place, so the next attempt can retry it.
                // Thirty attempts with 500 ms pauses give about 15 seconds.
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[abdiksmod-updater-helper] swap complete: " + target);
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(SWAP_RETRY_DELAY_MILLIS);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag and falls through to the failure exit with
                    // status 1.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        System.err.println("[abdiksmod-updater-helper] failed to swap jar after "
                + MAX_SWAP_ATTEMPTS + " attempts - target left unchanged: " + target);
        System.exit(1);
    }

    /**
     * Waits for the parent client process to exit. Uses a direct {@link ProcessHandle#onExit()} watch
     * when the PID resolves at the moment this helper starts, then polls {@link ProcessHandle#isAlive()}
     * until the process is gone. Bounded by {@link #MAX_WAIT_MILLIS} so a hung parent can never leave this
     * helper running forever.
     */
    private static void waitForParentExit(long parentPid) {
        // The deadline is set before the onExit() wait, so both phases share one 120-second
        // budget. If onExit() times out, the poll loop does not run.
        long deadline = System.currentTimeMillis() + MAX_WAIT_MILLIS;

        // If the PID resolves, wait on its onExit() future directly.
        ProcessHandle parent = ProcessHandle.of(parentPid).orElse(null);
        if (parent != null) {
            try {
                // The catch covers timeout, interrupt and execution failures, and all of them fall
                // back to polling.
                parent.onExit().get(MAX_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                // Fall through to polling below.
            }
        }

        // Poll isAlive() until the process is gone or we hit the deadline. A PID that does not resolve
        // counts as "not alive" - there is nothing left to wait for.
        while (System.currentTimeMillis() < deadline) {
            boolean stillAlive = ProcessHandle.of(parentPid).map(ProcessHandle::isAlive).orElse(false);
            if (!stillAlive) {
                return;
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
