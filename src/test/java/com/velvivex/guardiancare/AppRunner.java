/*
 * Robolectric runner that wraps each test in static hooks of AppHarness, called reflectively
 * through the sandbox's class loader. The order is beforeApp, then Robolectric's own setup, then
 * the test, then drainRequests, Robolectric's teardown and afterApp.
 */
package com.velvivex.guardiancare;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric runner for the app's job tests: before Robolectric creates the application of a test,
 * AppHarness.beforeApp starts a fresh stand-in server and points the app at it; afterwards it stops.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Runs before super.beforeTest, which creates the application, so the app starts against
        // the prepared server; null is the receiver for a static call.
        harness(bootstrappedMethod).getMethod("beforeApp").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            harness(bootstrappedMethod).getMethod("drainRequests").invoke(null);
        } catch (ReflectiveOperationException e) {
            // afterTest declares no checked exceptions, so reflective failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        super.afterTest(method, bootstrappedMethod);
        try {
            harness(bootstrappedMethod).getMethod("afterApp").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Class<?> harness(Method bootstrappedMethod) throws ClassNotFoundException {
        // Loads AppHarness by name through the test's sandbox loader, so the hooks reach the same
        // static state the test uses rather than the runner's own copy.
        return bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppHarness.class.getName());
    }
}
