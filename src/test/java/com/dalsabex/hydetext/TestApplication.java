package com.dalsabex.hydetext;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric makes a new Application for every test in one JVM, while Parse may be initialised only
 * once a process: forget Parse after each test.
 */
public class TestApplication extends Application implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            // what Parse.destroy() does, but its queue's onDestroy, which fails without a network notifier
            Field queue = Class.forName("com.parse.Parse").getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Class<?> corePlugins = Class.forName("com.parse.ParseCorePlugins");
            Method getInstance = corePlugins.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Method reset = corePlugins.getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(getInstance.invoke(null));
            Method pluginsReset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            pluginsReset.setAccessible(true);
            pluginsReset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
