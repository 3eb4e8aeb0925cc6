package jp.co.lorvevio.android;

import org.junit.After;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts as a fresh install: Robolectric gives every test a new application and data
 * folder, and this forgets the app's singletons (database helpers, the server-root holder, caches)
 * that would otherwise still point at the previous test's.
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

    @After
    public void forgetSingletons() throws Exception {
        for (Field field : singletons()) {
            field.set(null, null);
        }
    }
}
