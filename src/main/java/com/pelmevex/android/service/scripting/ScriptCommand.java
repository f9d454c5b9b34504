/*
 * Holds one bridge command decoded from a JSON string: its kind, the registered namespace and
 * type, the live instance id, the member name, a caller-chosen index echoed back in replies, and
 * named arguments. read overwrites only the keys present, so absent ones keep their defaults of
 * Create, empty strings and 0.
 */
package com.pelmevex.android.service.scripting;

import com.pelmevex.android.service.impl.Loggy;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScriptCommand {
    private ScriptCommandKind _kind = ScriptCommandKind.Create;
    private String _namespace = "";
    private String _type = "";
    private int _index = 0;
    private String _id = "";
    private String _name = "";
    private HashMap<String, Object> _arguments = new HashMap<String, Object>();

    public void read(String value){
        try {
            JSONObject json = new JSONObject(value);

            if (json.has("kind")){
                // valueOf throws on an unknown kind, and the catch then stops parsing, leaving
                // every later field at its default.
                _kind = ScriptCommandKind.valueOf(json.getString("kind"));
            }
            if (json.has("namespace")){
                _namespace = json.getString("namespace");
            }
            if (json.has("type")){
                _type = json.getString("type");
            }
            if (json.has("index")){
                _index = json.getInt("index");
            }
            if (json.has("id")){
                _id = json.getString("id");
            }
            if (json.has("name")){
                _name = json.getString("name");
            }
            // getJSONArray throws when "arguments" is absent, so every command must carry that
            // array, even an empty one; fields already read stay set.
            JSONArray argsJSON = json.getJSONArray("arguments");

            for (int i=0;i<argsJSON.length();i++){
                JSONObject argJSON = argsJSON.getJSONObject(i);
                // Entries without a name are skipped and a repeated name overwrites the earlier
                // value. Values keep whatever type the JSON parser produced.
                if (argJSON.has("name")){
                    String name = argJSON.getString("name");
                    Object val = argJSON.get("value");

                    _arguments.put(name, val);
                }
            }
        } catch(Exception e){
            Loggy.log("Scripting", e.toString());
        }
    }

    public ScriptCommandKind getKind() {
        return _kind;
    }
    public void setKind(ScriptCommandKind kind){
        _kind = kind;
    }

    public String getNamespace() {
        return _namespace;
    }
    public void setNamespace(String value){
        _namespace = value;
    }

    public String getType() {
        return _type;
    }
    public void setType(String value){
        _type = value;
    }

    public int getIndex() {
        return _index;
    }
    public void setIndex(int value){
        _index = value;
    }

    public String getId() {
        return _id;
    }
    public void setId(String value){
        _id = value;
    }

    public String getName() {
        return _name;
    }
    public void setName(String value){
        _name = value;
    }

    public HashMap<String, Object> getArguments() {
        // Returns the live map, not a copy.
        return _arguments;
    }
    public void setArguments(HashMap<String, Object> value){
        _arguments = value;
    }
}
