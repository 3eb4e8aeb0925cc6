package jp.co.lorvevio.android;

import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.lorvevio.android.lib.asunaro.http.volley.RequestQueueHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Each test starts as a fresh install: Robolectric gives every test a new application and data
 * folder, and this forgets the app's singletons (database helpers, the server-root holder, caches)
 * that would otherwise still point at the previous test's. Its shared storage is mounted, with
 * 4 GB free, as on a device.
 */
public abstract class AppTestCase {

    private static List<Field> singletons;

    private static synchronized List<Field> singletons() throws ClassNotFoundException {
        if (singletons == null) {
            singletons = new ArrayList<>();
            File root = new File("target/classes");
            collect(root, new File(root, "jp/co/lorvevio/android"));
        }
        return singletons;
    }

    private static void collect(File root, File dir) throws ClassNotFoundException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(root, file);
            } else if (file.getName().endsWith(".class")) {
                String path = root.toURI().relativize(file.toURI()).getPath();
                Class<?> type = Class.forName(path.substring(0, path.length() - 6).replace('/', '.'), false,
                        AppTestCase.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && (field.getName().equals("sInstance") || field.getName().equals("mInstance"))) {
                        field.setAccessible(true);
                        singletons.add(field);
                    }
                }
            }
        }
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
    }

    /** Shared storage outlives a test's application: empty it, as on a fresh install. */
    @After
    public void emptyStorage() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        if (storage != null && storage.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(storage.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(storage.toPath()))
                        .forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * Stops the test's server requests and lets its background work end, so that nothing of it
     * reaches the next test's application, then forgets the singletons.
     */
    @After
    public void forgetSingletons() throws Exception {
        if (RequestQueueHolder.isBuilded()) {
            RequestQueueHolder.getRequestQueue().cancelAll(request -> true);
            RequestQueueHolder.getRequestQueue().stop();
        }
        Field queue = RequestQueueHolder.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (Field field : singletons()) {
            field.set(null, null);
        }
        // FileProvider keeps the roots it found, which lie in this test's storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
