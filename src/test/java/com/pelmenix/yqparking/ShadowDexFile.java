/*
 * Lets code that scans a dex file's entries find the app's own classes on the JVM. loadDex hands
 * back a DexFile whose constructor opens nothing. entries() then walks each directory on the class
 * path and turns every .class file's relative path into a dotted class name. Jars on the class
 * path are skipped, so only classes compiled into directories are listed, and close() has nothing
 * to release.
 */
package com.pelmenix.yqparking;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the device's part for ARouter under Robolectric: a "dex file" lists the classes of the class path's
 * directories (the app's compiled classes), as an installed APK's dex would list the app's classes.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    /**
     * Nothing is opened here, because entries() builds its list from the class path and never
     * reads the named file.
     */
    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected static DexFile loadDex(String sourcePathName, String outputPathName, int flags) throws IOException {
        return new DexFile(sourcePathName);
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        List<String> names = new ArrayList<>();
        // Surefire's test class path property is read when it is set; otherwise the JVM's own
        // class path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : classPath.split(File.pathSeparator)) {
            Path root = new File(entry).toPath();
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                // Walking from a class-path root, out/classes/com/a/B.class relativizes to
                // com/a/B.class, loses its six-character .class suffix and becomes com.a.B.
                files.map(path -> root.relativize(path).toString())
                        .filter(name -> name.endsWith(".class"))
                        .forEach(name -> names.add(name.substring(0, name.length() - 6).replace(File.separatorChar, '.')));
            }
        }
        return Collections.enumeration(names);
    }

    @Implementation
    protected void close() {
    }
}
