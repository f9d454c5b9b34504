/*
 * Generates the JavaScript bridge through which a page reaches registered Java types. It emits a
 * shared runtime first; then, for each namespace, an object, and for each type a constructor,
 * method wrappers, property accessors and destroy. Every generated function funnels into
 * pelmevexTypes.create or pelmevexTypes.run, which build the command lazily and hand it to send.
 * emit reads the TypeRegistry at call time, so types registered afterwards appear only in a later
 * emit.
 */
package com.pelmevex.android.service.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Writes the page's JavaScript for the registered types: per namespace an object holding one
 * constructor per type, whose instances send ScriptCommand JSON for their fields and methods.
 * Commands go through mbx_internal.raiseCommand when the page has it (the reply is returned),
 * else one at a time through mbrix://command?cmd= URLs, answered by the pelmevexTypesRan* callbacks.
 * Each constructor and method takes a last, optional callback that gets the reply.
 */
public class Builder {
    /**
     * Only the head of the queue is in flight. busy stays true while a URL is outstanding, and ran
     * shifts the head, calls its done, then sends the next item unless done itself already started
     * a send. Commands are built by functions, so a queued call reads self.__id only when it is
     * sent, after a pending Create has filled it in. On the URL path send returns nothing, so
     * method calls and property getters return undefined and only done receives the result.
     */
    private static final String RUNTIME =
        "var pelmevexTypes = (function (root) {\n"
        + "  var queue = [], busy = false, count = 0;\n"
        + "  function parse(s) { try { return JSON.parse(s); } catch (e) { return s; } }\n"
        + "  function next() {\n"
        + "    busy = queue.length > 0;\n"
        + "    if (busy) root.location.href = 'mbrix://command?cmd=' + encodeURIComponent(JSON.stringify(queue[0].command()));\n"
        + "  }\n"
        + "  function ran(reply) {\n"
        + "    var item = queue.shift();\n"
        + "    busy = false;\n"
        + "    if (item && item.done) item.done(reply);\n"
        + "    if (!busy) next();\n"
        + "  }\n"
        + "  function send(command, done) {\n"
        + "    if (root.mbx_internal) {\n"
        + "      var reply = parse(root.mbx_internal.raiseCommand(JSON.stringify(command())));\n"
        + "      done(reply);\n"
        + "      return reply;\n"
        + "    }\n"
        + "    queue.push({ command: command, done: done });\n"
        + "    if (!busy) next();\n"
        + "  }\n"
        + "  root.pelmevexTypesRanCreate = function (index, id) { ran({ index: index, id: id, is_valid: id != '' }); };\n"
        + "  root.pelmevexTypesRanGetProperty = function (id, reply) { ran(parse(reply)); };\n"
        + "  root.pelmevexTypesRanSetProperty = function (id) { ran({ id: id, is_valid: true }); };\n"
        + "  root.pelmevexTypesRanMethod = function (id, reply) { ran(parse(reply)); };\n"
        + "  root.pelmevexTypesRanDestroy = function (id) { ran({ id: id, is_valid: true }); };\n"
        + "  return {\n"
        + "    create: function (self, ns, type, done) {\n"
        + "      var index = count++;\n"
        + "      self.__ns = ns; self.__type = type; self.__id = '';\n"
        + "      send(function () { return { kind: 'Create', namespace: ns, type: type, index: index, arguments: [] }; },\n"
        + "        function (r) { if (r && r.is_valid) self.__id = r.id; if (done) done(self); });\n"
        + "    },\n"
        + "    run: function (self, kind, name, args, done) {\n"
        + "      var reply = send(function () { return { kind: kind, namespace: self.__ns, type: self.__type, id: self.__id, name: name, arguments: args }; },\n"
        + "        function (r) { if (done) done(r && r.is_valid ? r.result : undefined); });\n"
        + "      return reply && reply.is_valid ? reply.result : undefined;\n"
        + "    }\n"
        + "  };\n"
        + "})(this);\n";

    /**
     * Not copied: emit reads whatever the registry holds at that moment.
     */
    private final TypeRegistry _types;

    public Builder(TypeRegistry types){
        _types = types;
    }

    public String emit(Boolean withTags){
        // The runtime comes first so that every constructor emitted below can call pelmevexTypes.
        StringBuilder js = new StringBuilder(RUNTIME);
        for (NamespaceRegistration ns : _types.getNamespaces().values()) {
            String nsName = ns.getName();
            // The pattern "x = x || {}" keeps an existing namespace object on the page, so
            // emitting twice, or sharing a namespace with page code, adds to that object instead
            // of replacing it.
            js.append("var ").append(nsName).append(" = ").append(nsName).append(" || {};\n");
            for (TypeRegistration reg : ns.getTypes()) {
                emitType(js, nsName, reg);
            }
        }
        // withTags must not be null, because it is unboxed here.
        if (withTags)
            return "<script type=\"text/javascript\">\n" + js + "</script>";
        return js.toString();
    }

    private void emitType(StringBuilder js, String nsName, TypeRegistration reg){
        // Namespace and type names are written into the script as they stand, both inside quotes
        // and as property paths, so they must be valid JavaScript identifiers with no quote
        // characters.
        String proto = nsName + "." + reg.getName();
        js.append(proto).append(" = function (done) { pelmevexTypes.create(this, '").append(nsName)
            .append("', '").append(reg.getName()).append("', done); };\n");
        proto += ".prototype";
        // Methods declared by Object and static methods are skipped. Overloads share one name, so
        // the last one emitted wins on the prototype.
        for (Method method : ReflectHelper.getPublicMethods(reg.getType())) {
            if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers()))
                continue;
            Type[] params = method.getGenericParameterTypes();
            StringBuilder names = new StringBuilder();
            StringBuilder args = new StringBuilder();
            for (int i = 0; i < params.length; i++) {
                // Each Java parameter becomes p0, p1, …, with done always last. For example, a
                // method with two parameters gives function (p0, p1, done) and arguments [{ name:
                // …, value: p0 }, { name: …, value: p1 }].
                names.append("p").append(i).append(", ");
                args.append(i > 0 ? ", " : "").append("{ name: '")
                    .append(ReflectHelper.getSimpleParamName(params[i], i)).append("', value: p").append(i).append(" }");
            }
            js.append(proto).append(".").append(method.getName()).append(" = function (").append(names)
                .append("done) { return pelmevexTypes.run(this, 'Method', '").append(method.getName())
                .append("', [").append(args).append("], done); };\n");
        }
        // Static fields are skipped. Each instance field becomes a getter and setter pair on the
        // prototype; the getter returns a value only on the mbx_internal path and undefined on the
        // URL path.
        for (Field field : ReflectHelper.getPublicFields(reg.getType())) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            js.append("Object.defineProperty(").append(proto).append(", '").append(field.getName()).append("', {")
                .append(" get: function () { return pelmevexTypes.run(this, 'GetProperty', '").append(field.getName())
                .append("', []); }, set: function (v) { pelmevexTypes.run(this, 'SetProperty', '").append(field.getName())
                .append("', [{ name: '").append(ReflectHelper.getSimpleParamName(field.getGenericType(), 0))
                .append("', value: v }]); } });\n");
        }
        // Every type gets destroy, with an empty name and no arguments. It is emitted after the
        // methods, so it replaces any Java method named destroy.
        js.append(proto).append(".destroy = function (done) { return pelmevexTypes.run(this, 'Destroy', '', [], done); };\n");
    }
}
