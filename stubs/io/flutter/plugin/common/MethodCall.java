// Stand-in for Flutter's engine: a decoded method call, its arguments a map or any other value.
package io.flutter.plugin.common;

import java.util.Map;
import org.jetbrains.annotations.Nullable;

public final class MethodCall {
    public final String method;
    @Nullable public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T argument(String key) {
        // Non-map arguments give null; the engine's reads JSONObject too and throws on other
        // non-null types.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }

    public boolean hasArgument(String key) {
        return arguments instanceof Map && ((Map<?, ?>) arguments).containsKey(key);
    }
}
