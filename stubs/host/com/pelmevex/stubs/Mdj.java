// Stand-in for the native "mdj" runtime behind mdos.* (a host program, not rebuilt): Robolectric shadows of
// mdos's native methods, keeping identities, services, types and clients in this process.
package com.pelmevex.stubs;

import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Keeps the whole runtime in static maps guarded by the Mdj class lock: identity records, started
 * clients and open connections. The identity shadows only write records, and any service change
 * marks every open connection dirty. connect builds ids from one started client plus a counter:
 * after _initClient("c"), the first connect gives "c#1". Proxy calls and WebView requests look a
 * service up across all identities and invoke it by reflection, matching methods by name and
 * argument count only. A thrown exception maps to the first registered exception code it is an
 * instance of, or to 0.
 */
public class Mdj {
	// identity name -> records: "service:<name>", "type:<name>", "factory:<type>", "initializer:<type>",
	// "interfaces:<type>", "remote:<type>", "exception:<code>"
	static final Map<String, Map<String, Object>> identities = new HashMap<String, Map<String, Object>>();
	static final Set<String> clients = new HashSet<String>();
	// client id -> whether services changed since it connected
	static final Map<String, Boolean> connections = new HashMap<String, Boolean>();

	static synchronized void record(String identity, String key, Object value) {
		Map<String, Object> r = identities.get(identity);
		if (value == null) r.remove(key); else r.put(key, value);
		if (key.startsWith("service:")) for (String c : connections.keySet()) connections.put(c, true);
	}

	static synchronized Object service(String identity, String name) {
		Map<String, Object> r = identities.get(identity);
		return r == null ? null : r.get("service:" + name);
	}

	// Calls method on the service with JSON arguments; JSON objects become maps.
	static Object call(Object svc, String method, JSONArray args) throws Throwable {
		for (Method m : svc.getClass().getMethods()) {
			if (!m.getName().equals(method) || m.getParameterTypes().length != args.length()) continue;
			Object[] a = new Object[args.length()];
			for (int i = 0; i < a.length; i++) {
				Object v = args.get(i);
				if (v instanceof JSONObject) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject o = (JSONObject) v;
					// Values are read with getString, so nested numbers and booleans reach the
					// service as text.
					for (java.util.Iterator<String> k = o.keys(); k.hasNext();) { String key = k.next(); map.put(key, o.getString(key)); }
					v = map;
				}
				a[i] = v == JSONObject.NULL ? null : v;
			}
			try {
				return m.invoke(svc, a);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		throw new mdos.Exception("no method " + method + " with " + args.length() + " arguments");
	}

	@Implements(value = mdos.Initializer.class, isInAndroidSdk = false)
	public static class ShadowInitializer {
		// The runtime lives in this process: there is no library to load.
		@Implementation
		public static void load() {
		}

		@Implementation
		public static void _initClient(String clid) {
			synchronized (Mdj.class) { clients.add(clid); }
		}
	}

	@Implements(value = mdos.Identity.class, isInAndroidSdk = false)
	public static class ShadowIdentity {
		@Implementation
		protected static boolean _createIdentity(String name) {
			synchronized (Mdj.class) {
				if (identities.containsKey(name)) return false;
				identities.put(name, new HashMap<String, Object>());
				return true;
			}
		}

		@Implementation
		protected static void _registerService(String n, String service, Object o) { record(n, "service:" + service, o); }

		@Implementation
		protected static void _unregisterService(String n, String service) { record(n, "service:" + service, null); }

		@Implementation
		protected static Object _searchService(String n, String service) { return service(n, service); }

		@Implementation
		protected static void _registerType(String n, String name, Class cls, String parent) { record(n, "type:" + name, new Object[] {cls, parent}); }

		@Implementation
		protected static void _unregisterType(String n, String name) { record(n, "type:" + name, null); }

		@Implementation
		protected static void _setFactory(String n, String name, Method factory) { record(n, "factory:" + name, factory); }

		@Implementation
		protected static void _setInitializer(String n, String name, Method initializer) { record(n, "initializer:" + name, initializer); }

		@Implementation
		protected static void _setInterfaces(String n, String type, Class[] ifaceCls) { record(n, "interfaces:" + type, ifaceCls); }

		@Implementation
		protected static void _setRemoteInterfaces(String n, String type, String remoteID, Class[] ifaceCls) { record(n, "remote:" + type, new Object[] {remoteID, ifaceCls}); }

		@Implementation
		protected static void _registerException(String n, int code, Class ex) { record(n, "exception:" + code, ex); }

		@Implementation
		protected static void _unregisterException(String n, int code) { record(n, "exception:" + code, null); }
	}

	@Implements(value = mdos.Server.class, isInAndroidSdk = false)
	public static class ShadowServer {
		private static int next;

		// A client id for the started client, or null when no client was started.
		@Implementation
		protected static String connect(String url) {
			synchronized (Mdj.class) {
				if (clients.isEmpty()) return null;
				String clid = clients.iterator().next() + "#" + (++next);
				connections.put(clid, false);
				return clid;
			}
		}

		@Implementation
		protected static void disconnect(String clid) {
			synchronized (Mdj.class) { connections.remove(clid); }
		}

		@Implementation
		protected static Object newService(String clid, String svcid, String type, String identity) {
			synchronized (Mdj.class) { return connections.containsKey(clid) ? service(identity, svcid) : null; }
		}

		@Implementation
		protected static String getRole(String clid) {
			synchronized (Mdj.class) { return connections.containsKey(clid) ? "client" : null; }
		}

		@Implementation
		protected static Boolean isDirty(String clid) {
			synchronized (Mdj.class) { return Boolean.TRUE.equals(connections.get(clid)); }
		}
	}

	@Implements(value = mdos.Proxy.class, isInAndroidSdk = false)
	public static class ShadowProxy {
		// Runs the call on a registered service that implements the method's interface.
		@Implementation
		protected static Object remoteExec(Object proxy, Method method, Object[] args, Map switches, int timeout) throws Throwable {
			Object target = null;
			synchronized (Mdj.class) {
				for (Map<String, Object> r : identities.values())
					for (Map.Entry<String, Object> e : r.entrySet())
						if (e.getKey().startsWith("service:") && e.getValue() != proxy && method.getDeclaringClass().isInstance(e.getValue()))
							target = e.getValue();
			}
			if (target == null) throw new mdos.Exception("no service for " + method);
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		@Implementation
		protected static void unregister(Object proxy) {
			synchronized (Mdj.class) {
				for (Map<String, Object> r : identities.values()) r.values().remove(proxy);
			}
		}
	}

	@Implements(value = mdos.WebViewClient.class, isInAndroidSdk = false)
	public static class ShadowWebViewClient {
		@RealObject
		private mdos.WebViewClient real;

		// Runs the request on the named service (the method in header "X-MDOS-Method", the arguments a JSON
		// array in data) and answers the queue id with the result, or with the error's registered code.
		@Implementation
		protected void exec(WebView view, String qId, String svcid, String headers, String data) {
			String name = svcid.startsWith("/") ? svcid.substring(1) : svcid;
			JSONObject reply = new JSONObject();
			String result = null;
			try {
				Object svc = null;
				synchronized (Mdj.class) {
					for (String identity : identities.keySet()) if (svc == null) svc = service(identity, name);
				}
				if (svc == null) throw new mdos.Exception("no service " + name);
				Object r = call(svc, new JSONObject(headers).getString("X-MDOS-Method"), new JSONArray(data == null || data.isEmpty() ? "[]" : data));
				result = r instanceof Map ? new JSONObject((Map) r).toString() : r == null ? null : String.valueOf(r);
				reply.put("X-MDOS-Status", "ok");
			} catch (Throwable t) {
				try {
					reply.put("X-MDOS-Status", "error").put("X-MDOS-Code", code(t)).put("X-MDOS-Message", String.valueOf(t.getMessage()));
				} catch (org.json.JSONException ignored) {
				}
			}
			real.setQItem(qId, reply.toString(), result);
		}

		@Implementation
		protected void cleanup() {
			real.localQLock.lock();
			real.localQ.clear();
			real.localQLock.unlock();
			real.jsQLock.lock();
			real.jsQ.clear();
			real.jsQLock.unlock();
		}

		private static int code(Throwable t) {
			synchronized (Mdj.class) {
				for (Map<String, Object> r : identities.values())
					for (Map.Entry<String, Object> e : r.entrySet())
						if (e.getKey().startsWith("exception:") && ((Class) e.getValue()).isInstance(t))
							return Integer.parseInt(e.getKey().substring(10));
			}
			return 0;
		}
	}
}
