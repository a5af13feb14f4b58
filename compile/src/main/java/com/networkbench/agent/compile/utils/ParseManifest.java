/*
 * Parses the manifest with namespace awareness, so each activity's android:name can be read by the
 * Android namespace URI. Every activity with a non-empty name is added to app.components() in
 * document order.
 */
package com.networkbench.agent.compile.utils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the activities of an AndroidManifest.xml into an App. ".Main" and "Main" are resolved
 * against the manifest's package, or the given package name when the manifest has none.
 */
public class ParseManifest {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public ParseManifest(File manifest, App app, String packageName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(manifest);
        String pkg = doc.getDocumentElement().getAttribute("package");
        // DOM's getAttribute returns "" when the attribute is absent, so the empty check covers a
        // manifest without a package.
        if (pkg.isEmpty()) {
            pkg = packageName == null ? "" : packageName;
        }
        NodeList activities = doc.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            String name = ((Element) activities.item(i)).getAttributeNS(ANDROID_NS, "name");
            if (!name.isEmpty()) {
                app.components().add(new Component(Component.Type.activity, fullName(pkg, name)));
            }
        }
    }

    /**
     * With pkg "com.app": ".Main" and "Main" both give "com.app.Main", while "com.other.Main" is
     * returned unchanged.
     */
    static String fullName(String pkg, String name) {
        if (name.startsWith(".")) {
            return pkg + name;
        }
        // When pkg is empty, a bare name such as "Main" is returned as it stands.
        if (!name.contains(".") && !pkg.isEmpty()) {
            return pkg + "." + name;
        }
        return name;
    }
}
