/*
 * Turns a JSON sample into Go type source by running the bundled script json-to-go.js in a
 * JavaScript ScriptEngine. invokeJs loads the script into a new engine on each call. When the
 * resource URL uses the jar protocol it reads the script from inside the jar, and otherwise from
 * the URL stream. It then calls the script's jsonToGo function and returns the "go" property of
 * the result.
 */
package com.jaltatro.go.utils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * desc: JS文件的执行
 */
public class JavaInvokeJS {
    private static URL getJSResource() {
        return JavaInvokeJS.class.getResource("/static/json-to-go.js");
    }

    /**
     * 调用 js 文件中的 jsonToGo 方法，第三个参数传 false
     */
    public static Object invokeJs(String json, String typeName) throws IOException, ScriptException,
            NoSuchMethodException {
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        // A new engine is made per call, so script state never carries over from one call to the
        // next.
        ScriptEngine scriptEngine = scriptEngineManager.getEngineByName("JavaScript");

        String protocol = getJSResource().getProtocol();
        if ("jar".equalsIgnoreCase(protocol)) {
            //设置用来连接指向本地JAR文件的一个URL
            JarURLConnection jarURLConnection = (JarURLConnection) getJSResource().openConnection();
            //获取本地JAR文件
            JarFile jarFile = jarURLConnection.getJarFile();
            //获取一个jar文件中包含的内容
            Enumeration<JarEntry> es = jarFile.entries();
            InputStreamReader reader = null;
            // Every entry is scanned, and when several names end with json-to-go.js, the reader of
            // the last one is kept.
            while(es.hasMoreElements()){
                JarEntry jarEntry = es.nextElement();
                //判断文件路径是否以 json-to-go.js 结尾
                if(jarEntry.getRealName().endsWith("json-to-go.js")){
                    InputStream jis = jarFile.getInputStream(jarEntry);
                    reader=new InputStreamReader(jis);
                }
            }
            try (InputStreamReader jsReader = reader) {
                scriptEngine.eval(jsReader);
            }

        }else{
            // The URL is read as it stands, since its path keeps spaces and other characters
            // percent-encoded.
            try (InputStreamReader fileReader = new InputStreamReader(getJSResource().openStream())) {
                scriptEngine.eval(fileReader);
            }
        }

        Invocable invocableEngine = (Invocable)scriptEngine;
        Object jsonToGo = invocableEngine.invokeFunction("jsonToGo", json, typeName, false);
        // The script's return value is round-tripped through fastjson text so that its "go" member
        // can be read from a plain JSON object.
        String goStr = JSON.toJSONString(jsonToGo);
        return JSON.parseObject(goStr).get("go");
    }
}
