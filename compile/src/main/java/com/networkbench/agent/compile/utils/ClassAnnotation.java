/*
 * Exposes an annotation's owning class name, its own name and its attribute map.
 */
package com.networkbench.agent.compile.utils;

import java.util.Map;

public interface ClassAnnotation {
    
    public String getClassName();
    
    public String getName();
    
    public Map<String, Object> getAttributes();
    
}
