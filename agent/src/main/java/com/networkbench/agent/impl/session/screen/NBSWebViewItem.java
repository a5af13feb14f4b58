/*
 * Records a WebView's id and on-screen geometry and serialises them as a JSON object for harvest.
 */
package com.networkbench.agent.impl.session.screen;

import com.networkbench.agent.impl.harvest.type.HarvestableObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class NBSWebViewItem extends HarvestableObject {
    private String webviewId;
    private int webviewWidth;
    private int webviewHeight;
    private int webviewLeft;
    private int webviewTop;

    public NBSWebViewItem(String webviewId, int webviewWidth, int webviewHeight,
                          int webviewLeft, int webviewTop) {
        this.webviewId = webviewId;
        this.webviewWidth = webviewWidth;
        this.webviewHeight = webviewHeight;
        this.webviewLeft = webviewLeft;
        this.webviewTop = webviewTop;
    }

    /**
     * Writes the keys id, width, height, left and top, turning a null id into an empty string so
     * that id is always a string; for example, id "w1", 300 by 200 at left 10 and top 20 gives
     * {"id":"w1","width":300,"height":200,"left":10,"top":20}.
     */
    @Override
    public JsonObject asJsonObject() {
        JsonObject dataObj = new JsonObject();
        dataObj.add("id", new JsonPrimitive(webviewId == null ? "" : webviewId));
        dataObj.add("width", new JsonPrimitive(webviewWidth));
        dataObj.add("height", new JsonPrimitive(webviewHeight));
        dataObj.add("left", new JsonPrimitive(webviewLeft));
        dataObj.add("top", new JsonPrimitive(webviewTop));

        return dataObj;
    }
}
