/*
 * Wraps a registered Java type. The page sees only the simple name from ReflectHelper;
 * getFullTypeName gives the full class name.
 */
package com.pelmevex.android.service.scripting;

import java.lang.reflect.Type;

/**
 * A Java type the page may use, known to the page by its simple name.
 */
public class TypeRegistration {
    private final Type _type;

    public TypeRegistration(Type type){
        _type = type;
    }

    public Type getType() {
        return _type;
    }

    public String getName() {
        return ReflectHelper.getSimpleClassName(_type);
    }

    public String getFullTypeName() {
        return ReflectHelper.getClassName(_type);
    }
}
