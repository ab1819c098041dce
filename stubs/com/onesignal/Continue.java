// Stand-in for the OneSignal push SDK: turns a callback into the continuation its calls take.
package com.onesignal;

import java.util.function.Consumer;

public final class Continue {
    public static <R> Consumer<ContinueResult<R>> with(Consumer<ContinueResult<R>> onFinished) {
        // Hands back the callback itself; OneSignal wraps it in a Kotlin Continuation.
        return onFinished;
    }
}
