/*
 * Lets JavaScript in a WebView create instances of registered Java types, read and write their
 * public fields, call their public methods and destroy them, all through JSON commands. A command
 * reaches processCommand in one of two ways. raiseCommand on the "mbx_internal" interface returns
 * the reply directly. execCommand instead pushes the reply back by calling a pelmevexTypesRan*
 * page function on the main thread. Types must be added with register before Create can find them,
 * and setView must come before any reply can be delivered.
 */
package com.pelmevex.android.service.scripting;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevex.android.service.impl.Loggy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ScriptManager {
	
    private static ScriptManager _instance = null;
    /**
     * Lazily builds the single shared manager; synchronized so two first callers can't create two
     * instances.
     */
    public static synchronized ScriptManager getInstance()
    {
            if(_instance==null) {
                _instance = new ScriptManager();
            }

        return _instance;
    }

    /**
     * Bound to the main looper so execScript can drive the WebView on the UI thread whatever
     * thread execCommand was called from.
     */
    private static final Handler _handler = new Handler(Looper.getMainLooper());
    private InstanceRepository _instances = new InstanceRepository();
    private TypeRegistry _types = new TypeRegistry();
    /**
     * Field initializers run in declaration order, so this must stay after _types; placed earlier
     * it would receive null.
     */
    private Builder _builder = new Builder(_types);
    private WebView _view;

    private ScriptManager(){
    }

    public void register(String namespace, Type type){
        // The first type registered under a namespace creates its registration; later calls add to
        // the same one.
        NamespaceRegistration reg = _types.getNamespaces().get(namespace);
        if (reg == null){
            reg = new NamespaceRegistration();
            reg.setName(namespace);
            _types.getNamespaces().put(namespace, reg);
        }
        reg.Register(type);
    }
	
    public String emit(Boolean withTags){
        return _builder.emit(withTags);
    }

    public void setView(WebView value){
        // A null view is ignored and the previous one kept. The page reaches this manager as
        // mbx_internal.raiseCommand(json) once the page has next loaded.
        if (value != null) {
            _view = value;
            WebSettings setting =_view.getSettings();
            setting.setJavaScriptEnabled(true);
            setting.setAllowFileAccess(true);
            setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            setting.setAppCacheEnabled(false);
            _view.addJavascriptInterface(new ScriptWebInterface(this), "mbx_internal" );
        }
    }

    private String processCommand(ScriptCommand command){
        // Each branch builds a JSON reply carrying the command's index and is_valid. Any exception
        // inside a branch's try is logged and turned into an is_valid false reply. A kind with no
        // branch returns an empty string.
        String retVal = "";
        Object result=null;
        switch(command.getKind()){
        case Create:
            TypeRegistration info = _types.find(command.getNamespace(), command.getType());
            try{
                // An unregistered type or a missing public no-argument constructor ends in the
                // catch. On success the new id is written back into the command so execCommand can
                // hand it to the page.
                Class typeInfo = ReflectHelper.fromClassName(info.getFullTypeName());
                Constructor constructor = typeInfo.getConstructor();
                Object instance = constructor.newInstance();
                String id = _instances.add(instance);
                command.setId(id);
                retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + id + "\", \"is_valid\" : true }";
            }
            catch (Exception e){
                retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + "\", \"is_valid\" : false }";
                Loggy.log("Scripting", "Unable to create the type." + e.toString());
            }
        break;
        case GetProperty:
            TypeRegistration propertyInfo = _types.find(command.getNamespace(), command.getType());
            Object propertyOwner = _instances.find(command.getId());
            try
            {
                Class typeInfo = ReflectHelper.fromClassName(propertyInfo.getFullTypeName());
                Field property = typeInfo.getField(command.getName());
                // The value is stringified and then quoted, so result is always a JSON string: an
                // int 5 comes back as "5" and a null field as "null".
                result = property.get(propertyOwner);
                retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : " + JSONObject.quote(String.valueOf(result)) + ", \"is_valid\" : true }";
            }
            catch (Exception e){
                retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + "\", \"is_valid\" : false }";
                Loggy.log("Scripting", "Unable to get property." + e.toString());
            }
        break;
        case SetProperty:
            Object fieldOwner = _instances.find(command.getId());

            ArrayList<Class> parameters = new ArrayList<Class>();
            ArrayList<Object> arguments = new ArrayList<Object>();

            if (command.getArguments().size() > 0) {
                Object value="";
                // Arguments are taken in HashMap order without sorting, and only the first
                // collected value is assigned. Field.set unboxes it for a primitive field and
                // throws on a mismatched type, which the catch reports as invalid.
                for (Map.Entry<String, Object> entry : command.getArguments().entrySet()){
                    String key = entry.getKey();
                    value = entry.getValue();
                    parameters.add(ReflectHelper.fromSimpleParamName(key));
                    arguments.add(value);
                }
            }

            try
            {
                Field field = fieldOwner.getClass().getField(command.getName());
                if (arguments.size() > 0)
                    field.set(fieldOwner, arguments.get(0));

                retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : \"" + "false" + "\", \"is_valid\" : true }";
            }
            catch (Exception e){
                retVal = "{ \"index\" : \"" + command.getIndex() + "\", \"id\" : \"" + command.getId() + "\", \"result\" : " + "false" + ", \"is_valid\" : false }";
                Loggy.log("Scripting", "Unable to set property." + e.toString());
            }
        break;
        case Method:
            TypeRegistration methodInfo = _types.find(command.getNamespace(), command.getType());
            Object methodOwner = _instances.find(command.getId());

            parameters = new ArrayList<Class>();
            arguments = new ArrayList<Object>();

            Log.d("VIDEO", "type = " + methodInfo);
            Log.d("VIDEO", "o = " + methodOwner);
            if (command.getArguments().size() > 0) {
                Object value="";
                //get param order
                Map<String, Object> orderedArgs = sortArguments(command.getArguments());

                for (Map.Entry<String, Object> entry : orderedArgs.entrySet()){
                    String key = entry.getKey();
                    value = entry.getValue();
                    Log.d("VIDEO", "Object value = " + value.toString());
                    parameters.add(ReflectHelper.fromSimpleParamName(key));

                    // A Double can't be passed to a float or int parameter, so a floatParam value
                    // is narrowed to float and any other key is rounded to int; 2.6 for intParam0
                    // becomes 3.
                    if (value instanceof Double){
                        double tempD = (Double) entry.getValue();
                        value = key.startsWith("floatParam") ? (Object) (float) tempD : (Object) (int) Math.round(tempD);
                    }
                    arguments.add(value);
                }
            }
            try {

                Method method = methodOwner.getClass().getMethod(command.getName(), parameters.toArray(new Class[parameters.size()]));

                // A void method leaves result null, so it gets the same reply as a method that
                // returned null: result "false".
                if(method.getReturnType().equals(void.class)){
                    method.invoke(methodOwner, arguments.toArray(new Object[arguments.size()]));
                }
                else{
                    result = method.invoke(methodOwner, arguments.toArray(new Object[arguments.size()]));
                }
                if (result == null)
                    retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : \"" + "false" + "\", \"is_valid\" : true }";
                else {
                    String json = "";
                    // A Map result becomes a nested JSON object, numbers and booleans are written
                    // bare, and anything else becomes a quoted string; returning 42 gives "result"
                    // :42.
                    if (result instanceof Map){
                        JSONObject mapAsJson = new JSONObject((Map) result);
                        json = mapAsJson.toString();
                        Log.d("ScriptManager", "result=" + json + "=" + result);
                    }else{
                        json = result instanceof Number || result instanceof Boolean ? result.toString() : JSONObject.quote(result.toString());
                        Log.d("ScriptManager2", "result=" + json);
                    }
                    retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" :" + json + ", \"is_valid\" : true }";
                    Log.d("ScriptManager", "retVal=" + retVal);
                }

            }
            catch (Exception e) {
                retVal = "{ \"index\" : \"" + command.getIndex() + "\", \"id\" : \"" + command.getId() + "\", \"result\" : " + "false" + ", \"is_valid\" : false }";
                Loggy.log("Scripting", "Unable to run method " + command.getName() + " with exception : " + e.toString());
            }
        break;
        case Destroy:
            _instances.remove(command.getId());
            // Reports is_valid true once remove returns.
            retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"is_valid\" : true }";
        break;
        default:
        break;
    }
    return retVal;
    }

    private void execScript(final WebView view, final String source) {
        // Posting to the main-thread handler lets this be called from any thread; the
        // "javascript:" URL evaluates source in the current page.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("ScriptManagerTest", "breakpoint=" + source);
                    view.loadUrl("javascript:" + source);
                } catch (Exception e) {
                    Loggy.log( "Scripting", e.toString());
                }
            }
        });
    }


    public void execJS(String source){
        // Without a view the script is dropped silently.
        if (_view != null) {
            Log.d("ScriptManager", "execJS="+source);
            execScript(_view, source);
        }
    }


    public void execCommand(String cmd){
        // The reply is not returned but delivered to the page. Create passes the index and the id
        // set by processCommand. GetProperty and Method pass the whole JSON reply quoted as a
        // JavaScript string, which the page must parse. SetProperty and Destroy pass only the id.
        ScriptCommand command = new ScriptCommand();
        command.read(cmd);
        String result = processCommand(command);
        Log.d("ScriptManager", "execCommand="+result);
        switch (command.getKind()){
        case Create:
            Log.d("ScriptManager", "execjs=pelmevexTypesRanCreate(" + command.getIndex() + ", '" + command.getId() + "')");
            execJS("pelmevexTypesRanCreate(" + command.getIndex() + ", '" + command.getId() + "')");
            break;
        case GetProperty:
            Log.d("ScriptManager", "execjs=pelmevexTypesRanGetProperty('" + command.getId() + "', " + JSONObject.quote(result) + ")");
           execJS("pelmevexTypesRanGetProperty('" + command.getId() + "', " + JSONObject.quote(result) + ")");
            break;
        case SetProperty:
            Log.d("ScriptManager", "execjs=pelmevexTypesRanSetProperty('" + command.getId() + "')");
           execJS("pelmevexTypesRanSetProperty('" + command.getId() + "')");
            break;
        case Method:
            Log.d("ScriptManager", "execjs=pelmevexTypesRanMethod('" + command.getId() + "', " + JSONObject.quote(result) + ")");
           execJS("pelmevexTypesRanMethod('" + command.getId() + "', " + JSONObject.quote(result) + ")");
        break;
        case Destroy:
           Log.d("ScriptManager", "execjs=pelmevexTypesRanDestroy('" + command.getId() + "')");
           execJS("pelmevexTypesRanDestroy('" +  command.getId() + "')");
            break;
        default:
        break;
        }
    }

    /**
     * The page gets the reply as raiseCommand's return value, and no pelmevexTypesRan* callback is
     * made. Android calls JavascriptInterface methods on a background thread, not the UI thread.
     */
    private class ScriptWebInterface {

        private ScriptManager _manager;
        public ScriptWebInterface(ScriptManager manager){
            _manager = manager;
        }

        @JavascriptInterface
        public String raiseCommand(String cmd){
            ScriptCommand command = new ScriptCommand();

            Log.d("ScriptManager", "javaScriptInterface="+cmd);
            command.read(cmd);
           return _manager.processCommand(command);
       }
    }

    //sort arguments in order of call
    public Map<String, Object> sortArguments(HashMap<String,Object> unSorted){

        // Entries are copied into a list, sorted by the index parsed from each key, and replayed
        // into a LinkedHashMap so iteration keeps that order. Keys without a recognised index all
        // count as 0, and because Collections.sort is stable, those ties keep their HashMap order.
        List<Map.Entry<String, Object>> listEntries = new LinkedList<Map.Entry<String, Object>>(unSorted.entrySet());

        Collections.sort(listEntries, new ArgumentOrderComparator());

        Map<String, Object> sorted = new LinkedHashMap<String, Object>();

        for(Map.Entry<String, Object> entry : listEntries){
            sorted.put(entry.getKey(), entry.getValue());
        }

        return sorted;
    }

    public class ArgumentOrderComparator implements Comparator<Map.Entry<String, Object>> {

        @Override
        public int compare(Map.Entry<String, Object> entry1, Map.Entry<String, Object> entry2) {
            // Orders entries by ascending parsed index, so "floatParam1" sorts after "intParam0".
            int key1 = ReflectHelper.getIndexFromParamName(entry1.getKey()) ;
            int key2 = ReflectHelper.getIndexFromParamName(entry2.getKey());

            if(key1 < key2){
                return -1;
            }else if(key1 > key2){
                return 1;
            }else if(key1 == key2){
                return 0;
            }

            return 0;
        }

    }

}
