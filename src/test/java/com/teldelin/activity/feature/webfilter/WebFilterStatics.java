package com.teldelin.activity.feature.webfilter;

import com.teldelin.service.MonitorState;

import java.lang.reflect.Field;

/** Robolectric keeps a class's statics from test to test: each test starts the web filter's caches anew. */
public final class WebFilterStatics {

    private WebFilterStatics() {
    }

    public static void reset() throws Exception {
        clear(WebFilterCategoryStore.class, "helper", "instance", "database");
        clear(MonitorState.class, "blockedCategories", "allowedOverrideUrls", "blockedOverrideUrls");
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
