/*
 * Maps the ids handed to the page onto the Java objects created for it. Ids are "i" followed by a
 * counter that starts at 1, so an id is unique for the life of the repository and never reused
 * after remove.
 */
package com.pelmevex.android.service.scripting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The objects the page created through the bridge, by the id the page holds for each.
 */
public class InstanceRepository {
    private final Map<String, Object> _instances = new ConcurrentHashMap<String, Object>();
    private final AtomicInteger _next = new AtomicInteger();

    public String add(Object instance){
        String id = "i" + _next.incrementAndGet();
        _instances.put(id, instance);
        return id;
    }

    public Object find(String id){
        // A null id returns null instead of reaching the ConcurrentHashMap, which rejects null
        // keys.
        return id == null ? null : _instances.get(id);
    }

    public void remove(String id){
        if (id != null)
            _instances.remove(id);
    }
}
