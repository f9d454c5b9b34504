/*
 * Top level of the registry that Builder emits from: namespaces by name in a ConcurrentHashMap,
 * whose iteration order is not guaranteed.
 */
package com.pelmevex.android.service.scripting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The namespaces of types the page may use, by name.
 */
public class TypeRegistry {
    private final Map<String, NamespaceRegistration> _namespaces = new ConcurrentHashMap<String, NamespaceRegistration>();

    public Map<String, NamespaceRegistration> getNamespaces() {
        return _namespaces;
    }

    public TypeRegistration find(String namespace, String type){
        NamespaceRegistration reg = _namespaces.get(namespace);
        // Returns null when either the namespace or the type is not registered.
        return reg == null ? null : reg.find(type);
    }
}
