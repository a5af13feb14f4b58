package com.networkbench.agent.impl.harvest.type;

import com.google.gson.JsonObject;

/**
 * A record that writes itself as JSON.
 */
public abstract class HarvestableObject {
    public abstract JsonObject asJsonObject();
}
