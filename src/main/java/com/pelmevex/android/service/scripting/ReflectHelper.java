/*
 * Translates between reflected types and the string names the scripting bridge sends. It turns a
 * Type into a loadable class name and lists a class's public methods and fields. It also encodes a
 * parameter's type and position as a placeholder such as "intParam2", which getIndexFromParamName
 * and fromSimpleParamName decode again. Lookup failures are logged through Loggy and become empty
 * arrays or null rather than exceptions.
 */
package com.pelmevex.android.service.scripting;

import com.pelmevex.android.service.impl.Loggy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReflectHelper {

    public static String getClassName(Type type)
    {
        // Class.toString prints a class as "class java.lang.String" but a primitive as plain
        // "int", so stripping the prefix yields "java.lang.String" while "int" passes through
        // unchanged.
        String fullName = type.toString();
        if (fullName.startsWith(NAME_PREFIX))
            return fullName.substring(NAME_PREFIX.length());
        else
            return fullName;
    }

    public static String getSimpleClassName(Type type)
    {
        String className = getClassName(type);

        // With no period lastIndexOf gives -1 and the whole name is kept; "java.util.Map" becomes
        // "Map".
        int lastPeriod = className.lastIndexOf(".");
        return className.substring(lastPeriod + 1);
    }

    public static Method[] getPublicMethods(Type type){

        List<Method> methods = new ArrayList<Method>();
        try {
            // A name Class.forName can't load, such as a primitive like "int", lands in the catch
            // and yields an empty array.
            Class clz = Class.forName(ReflectHelper.getClassName(type));
            Method[] items = clz.getMethods();
            for (int i = 0; i < items.length; i++) {
                if (Modifier.isPublic(items[i].getModifiers())){
                    methods.add(items[i]);
                }
            }
        } catch (Exception e) {
            Loggy.log("Reflection", e.toString());
        }

        return methods.toArray(new Method[methods.size()]);
    }

    public static Field[] getPublicFields(Type type){

        List<Field> fields = new ArrayList<Field>();
        try {
            // Same failure rule as getPublicMethods: a name Class.forName rejects gives an empty
            // array.
            Class clz = Class.forName(ReflectHelper.getClassName(type));
            Field[] items = clz.getFields();
            for (int i = 0; i < items.length; i++) {
                if (Modifier.isPublic(items[i].getModifiers())){
                    fields.add(items[i]);
                }
            }
        } catch (Exception e) {
            Loggy.log("Reflection", e.toString());
        }

        return fields.toArray(new Field[fields.size()]);
    }

    public static String getSimpleParamName(Type param, int index){
        // Only long, float, int and String get a placeholder, so int at index 2 becomes
        // "intParam2". Any other type keeps its full class name, which fromSimpleParamName later
        // loads directly.
        String parameterName = ReflectHelper.getClassName(param);
        // Transform short names
        if (parameterName.equals("long"))
        {
            parameterName="longParam" + index;
        }
        else if (parameterName.equals("float"))
            parameterName="floatParam" + index;
        else if (parameterName.equals("int"))
            parameterName="intParam" + index;
        else if (parameterName.equals("java.lang.String"))
            parameterName="stringParam" + index;

        return parameterName;
    }

    public static int getIndexFromParamName(String name){
        int index = 0;

        try {
            // Strips the matching prefix and parses the rest, so "stringParam3" gives 3. Names
            // with no known prefix, or with a suffix that isn't a number, give 0.
            if (name.startsWith("longParam"))
            {
                index = Integer.parseInt(name.replace("longParam", ""));
            }
            if (name.startsWith("floatParam"))
            {
                index = Integer.parseInt( name.replace("floatParam", ""));
            }
            if (name.startsWith("intParam"))
            {
                index = Integer.parseInt(name.replace("intParam", ""));
            }
            if (name.startsWith("stringParam"))
            {
                index = Integer.parseInt(name.replace("stringParam", ""));
            }
        }catch (NumberFormatException nfe){
            System.out.println("Could not parse " + nfe);
        }
        return index;
    }

    public static Class fromSimpleParamName(String shortName)
    {
        // The prefix alone picks the class and the index suffix is ignored here. Any other string
        // is treated as a full class name and yields null if it can't be loaded.
        if (shortName.startsWith("longParam"))
            return long.class;
        else if (shortName.startsWith("floatParam"))
            return float.class;
        else if (shortName.startsWith("intParam"))
            return int.class;
        else if (shortName.startsWith("stringParam"))
            return String.class;
        else
        {
            try {
                return Class.forName(shortName);
            }
            catch (Exception e){
                Loggy.log("Reflection", e.toString());
                return null;
            }
        }
    }

    public static Class fromClassName(String fullTypeName)
    {
        // Returns null after logging when the class can't be loaded; in processCommand that null
        // then fails inside each branch's try.
        try {
            return Class.forName(fullTypeName);
        }
        catch (Exception e){
            Loggy.log("Reflection", e.toString());
            return null;
        }
    }

    private static String NAME_PREFIX="class ";
}
