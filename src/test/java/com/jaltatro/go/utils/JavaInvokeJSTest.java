/*
 * Checks that JavaInvokeJS still finds its JSON-to-Go script when loaded from a class folder whose
 * path contains a space. The test copies the class and script into a temp folder named with a
 * space. It then loads them through a fresh loader holding only that folder and the fastjson jar,
 * and calls invokeJs reflectively.
 */
package com.jaltatro.go.utils;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class JavaInvokeJSTest {

    @Test
    void readsTheScriptFromAClassesFolderWithASpaceInItsPath(@TempDir Path dir) throws Exception {
        Path classes = dir.resolve("my classes");
        for (String name : new String[]{"com/jaltatro/go/utils/JavaInvokeJS.class", "static/json-to-go.js"}) {
            Files.createDirectories(classes.resolve(name).getParent());
            try (InputStream in = JavaInvokeJS.class.getResourceAsStream("/" + name)) {
                Files.copy(in, classes.resolve(name));
            }
        }
        URL fastjson = JSON.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform parent keeps the test's own copy of the class out of reach, so the copy
        // under the spaced path is the one that runs.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL(), fastjson}, ClassLoader.getPlatformClassLoader())) {
            Object go = loader.loadClass(JavaInvokeJS.class.getName())
                    .getMethod("invokeJs", String.class, String.class).invoke(null, "{\"id\":1}", "UserDto");
            assertThat(go).hasToString("type UserDto struct {\n\tID int `json:\"id\"`\n}");
        }
    }
}
