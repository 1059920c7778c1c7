package com.lanviza.crash;

import com.lanviza.utils.ReflectUtils;

import java.lang.reflect.Method;

public class CrashHandler {

    /**
     * Set on the first uncaught exception and never cleared, so every later one goes to
     * olderHandler, or to previousHandler after a single install.
     */
    private static boolean crashing = false;

    private static Thread.UncaughtExceptionHandler olderHandler;
    private static Thread.UncaughtExceptionHandler previousHandler;

    private static SessionCallbacks listener;

    public static boolean isCrashing() {
        return crashing;
    }

    /**
     * True while the forwarder is the installed default handler.
     */
    public static boolean isEnabled() {
        return Thread.getDefaultUncaughtExceptionHandler() == crashForwarder;
    }

    private static final Thread.UncaughtExceptionHandler crashForwarder = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            handleUncaughtException(thread, throwable);
        }
    };

    public static void install(SessionCallbacks listener, String tracePath) {
        CrashHandler.listener = listener;
        // Without this identity check, a second install would make previousHandler the forwarder
        // itself and forward each crash to itself. A repeat install only replaces the listener.
        if (Thread.getDefaultUncaughtExceptionHandler() != crashForwarder) {
            // Keeps the handler from before previousHandler, for crashes raised while one is being
            // handled.
            olderHandler = previousHandler;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashForwarder);
            installNativeCrashHandler(listener, tracePath);
        }
    }

    public static void uninstall() {
        if (previousHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        if (nativeCleanup != null) {
            nativeCleanup.run();
        }
    }

    /**
     * Tears down any active native handler and installs a new one with tracePath, as install does.
     * sessionToken is not used.
     */
    public static void reinstallNativeHandler(String tracePath, String sessionToken) {
        if (nativeCleanup != null) {
            nativeCleanup.run();
        }

        installNativeCrashHandler(listener, tracePath);
    }

    private static void handleUncaughtException(Thread thread, Throwable throwable) {
        // a crash while another one is being handled goes to the handler that was installed before,
        // which after a single install is previousHandler
        if (crashing) {
            (olderHandler != null ? olderHandler : previousHandler).uncaughtException(thread, throwable);
            return;
        }
        crashing = true;

        if (listener != null) {
            listener.didCrash(thread, throwable);
        }

        // The listener runs first, because the previous handler may end the process.
        previousHandler.uncaughtException(thread, throwable);
    }

    private static Runnable nativeCleanup = null;

    private static void installNativeCrashHandler(final SessionCallbacks listener, String tracePath) {
        // the native crash module is looked up by reflection; failures are ignored
        try {
            Class<?> handlerClass = Class.forName("com.lanviza.modules.crash.NativeCrashHandler");
            final Method loadNativeLibrary = ReflectUtils.findMethod(handlerClass, "loadNativeLibrary");
            final Method initializeCrashHandler = ReflectUtils.findMethod(handlerClass, "initializeCrashHandler");
            final Method deinitializeCrashHandler = ReflectUtils.findMethod(handlerClass, "deinitializeCrashHandler");
            final Method logInitializationResult = ReflectUtils.findMethod(handlerClass, "logInitializationResult");

            loadNativeLibrary.invoke(null);
            Object result = initializeCrashHandler.invoke(null, listener, tracePath);
            logInitializationResult.invoke(null, result);
            // Set only after initialization succeeds. It clears itself only when deinitialization
            // succeeds, so a failed cleanup can run again.
            nativeCleanup = new Runnable() {
                @Override
                public void run() {
                    try {
                        deinitializeCrashHandler.invoke(null);
                        nativeCleanup = null;
                    } catch (Throwable t) {

                    }
                }
            };
        } catch (final Throwable t) {

        }
    }
}
