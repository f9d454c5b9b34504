/*
 * Groups registered types under one namespace name. The LinkedHashMap keeps registration order,
 * and Builder follows that order when it emits constructors.
 */
package com.pelmevex.android.service.scripting;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The types registered under one namespace, by simple name; registering a type again replaces it.
 */
public class NamespaceRegistration {
    private String _name = "";
    private final Map<String, TypeRegistration> _types = new LinkedHashMap<String, TypeRegistration>();

    public String getName() {
        return _name;
    }
    public void setName(String value){
        _name = value;
    }

    /**
     * Keyed by simple name, so two types with the same simple name from different packages collide
     * and the later one wins.
     */
    public synchronized void Register(Type type){
        TypeRegistration reg = new TypeRegistration(type);
        _types.put(reg.getName(), reg);
    }

    public synchronized TypeRegistration find(String type){
        return _types.get(type);
    }

    public synchronized TypeRegistration[] getTypes() {
        // Returns a snapshot array, so callers can iterate over it while other threads register
        // types.
        return _types.values().toArray(new TypeRegistration[_types.size()]);
    }
}
