package jp.co.norrovik.tikutaku.stubs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.norrovik.tikutaku.Directory;
import jp.co.norrovik.tikutaku.Lifecycle;
import jp.co.norrovik.tikutaku.PurchaseService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native library, which is not here. Its shadows, listed in
 * robolectric.properties, take the app's native methods and record each call with its arguments;
 * they compute and answer nothing. A run reads the calls back with next.
 */
public class NativeGame {
    private static final Map<String, BlockingQueue<List<Object>>> calls = new ConcurrentHashMap<>();

    /** Waits up to 5 s for the next call of the named native method and returns its arguments. */
    public static List<Object> next(String method) throws InterruptedException {
        List<Object> args = queue(method).poll(5, TimeUnit.SECONDS);
        if (args == null) throw new AssertionError("native " + method + " was not called");
        return args;
    }

    /** True when the named native method has a call not yet read. */
    public static boolean hasCall(String method) {
        return !queue(method).isEmpty();
    }

    public static void clear() {
        calls.clear();
    }

    private static void record(String method, Object... args) {
        queue(method).add(Arrays.asList(args));
    }

    private static BlockingQueue<List<Object>> queue(String method) {
        return calls.computeIfAbsent(method, name -> new LinkedBlockingQueue<>());
    }

    @Implements(Directory.class)
    public static class DirectoryNative {
        @Implementation
        protected static void callPermissionRequestCallback(long callback, String error) {
            record("callPermissionRequestCallback", callback, error);
        }
    }

    @Implements(Lifecycle.class)
    public static class LifecycleNative {
        @Implementation
        protected static void activate() {
            record("activate");
        }

        @Implementation
        protected static void deactivate() {
            record("deactivate");
        }
    }

    @Implements(PurchaseService.class)
    public static class PurchaseServiceNative {
        @Implementation
        protected static void onProductInfoListCompleted(String[][] productInfoList) {
            record("onProductInfoListCompleted", (Object) productInfoList);
        }

        @Implementation
        protected static void onProductInfoListFailed(String error) {
            record("onProductInfoListFailed", error);
        }

        @Implementation
        protected static void sendReceipt(String productId, String token, String receipt, String signature) {
            record("sendReceipt", productId, token, receipt, signature);
        }

        @Implementation
        protected static void onPurchaseEvent(String productId, String state, String message, String token, String receipt, String signature) {
            record("onPurchaseEvent", productId, state, message, token, receipt, signature);
        }

        @Implementation
        protected static void onPendingTransactionsEvent(String message) {
            record("onPendingTransactionsEvent", message);
        }
    }
}
