// Stand-in for a Hue bridge (a device): a plain HTTP server on 127.0.0.1 that holds lights and
// sensors and answers the REST calls the SDK replacement makes. Used by the tests and the example.
package com.sytavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HueBridgeStandIn {
    private final HttpServer server;
    private final JSONObject lights = new JSONObject();
    private final JSONObject sensors = new JSONObject();
    private final Set<String> users = new HashSet<>();
    private final JSONArray discovery = new JSONArray();
    /**
     * Once set, the link button stays pressed for good in this stub, so every later POST gets a
     * new user; a real Hue bridge accepts new users only for a short time after its button is
     * pressed.
     */
    private boolean linkButtonPressed;
    private int lastUpdate;

    /** Starts on a free port of 127.0.0.1. */
    public HueBridgeStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        try {
            announce(this);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Lets this stand-in's discovery answer name another bridge too. */
    public synchronized void announce(HueBridgeStandIn bridge) throws JSONException {
        discovery.put(new JSONObject().put("id", "001788fffe00000" + discovery.length()).put("internalipaddress", bridge.address()));
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, as the discovery answer gives it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String discoveryUrl() {
        return "http://" + address() + "/discovery";
    }

    public synchronized void pressLinkButton() {
        linkButtonPressed = true;
    }

    /** A user name the bridge knows, as if its link button had been pressed for it. */
    public synchronized String addUser() {
        // User names here are user1, user2 and so on, whereas a real Hue bridge generates a long
        // random name.
        String user = "user" + (users.size() + 1);
        users.add(user);
        return user;
    }

    /** A light, off and reachable; colour lights start in xy mode. */
    public synchronized void addLight(String id, String name, String type, String modelId, String uniqueId) throws JSONException {
        JSONObject state = new JSONObject().put("on", false).put("bri", 1).put("reachable", true);
        if (type.contains("olor")) {
            state.put("ct", 366).put("colormode", type.startsWith("Color temperature") ? "ct" : "xy");
            if (!type.startsWith("Color temperature")) state.put("xy", new JSONArray().put(0.3).put(0.3));
        }
        lights.put(id, new JSONObject().put("state", state).put("type", type).put("name", name).put("modelid", modelId)
                .put("manufacturername", "Stand-in").put("uniqueid", uniqueId).put("swversion", "1.0"));
    }

    public synchronized void addSensor(String id, String name, String type, String uniqueId, JSONObject state, JSONObject config) throws JSONException {
        sensors.put(id, new JSONObject().put("state", state.put("lastupdated", "none")).put("config", config).put("name", name)
                .put("type", type).put("modelid", type).put("manufacturername", "Stand-in").put("uniqueid", uniqueId));
    }

    /** Changes a sensor's state value (a button event, a presence) with a new lastupdated. */
    public synchronized void setSensorState(String id, String key, Object value) throws JSONException {
        sensors.getJSONObject(id).getJSONObject("state").put(key, value).put("lastupdated", "2026-01-01T00:00:" + (++lastUpdate));
    }

    public synchronized JSONObject lightState(String id) throws JSONException {
        return new JSONObject(lights.getJSONObject(id).getJSONObject("state").toString());
    }

    public synchronized JSONObject sensorConfig(String id) throws JSONException {
        return new JSONObject(sensors.getJSONObject(id).getJSONObject("config").toString());
    }

    private synchronized String answer(String method, String[] path, String body) throws JSONException {
        // path: "", "api", user, resource, id, attribute
        if (path.length == 2 && path[1].equals("discovery")) {
            return discovery.toString();
        }
        if (path.length == 2 && method.equals("POST")) {
            if (!linkButtonPressed) return error(101, "", "link button not pressed");
            return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", addUser()))).toString();
        }
        if (path.length < 3 || !users.contains(path[2])) return error(1, "/", "unauthorized user");
        if (path.length == 3) {
            return new JSONObject().put("lights", lights).put("sensors", sensors)
                    .put("config", new JSONObject().put("name", "Stand-in").put("ipaddress", address())).toString();
        }
        JSONObject resources = path[3].equals("lights") ? lights : path[3].equals("sensors") ? sensors : null;
        if (resources == null) return error(3, "/" + path[3], "resource not available");
        // A GET on a single light or sensor by its id falls through to the resource-not-available
        // error in this stub, whereas a real Hue bridge returns that resource's attributes.
        if (path.length == 4 && method.equals("GET")) return resources.toString();
        if (path.length == 6 && method.equals("PUT") && resources.has(path[4])) {
            return change(resources.getJSONObject(path[4]).getJSONObject(path[5]), "/" + path[3] + "/" + path[4] + "/" + path[5] + "/", new JSONObject(body));
        }
        return error(3, "/" + path[3], "resource not available");
    }

    /** Applies each attribute and answers the success list; bri_inc moves bri within 1..254. */
    private String change(JSONObject target, String address, JSONObject values) throws JSONException {
        JSONArray result = new JSONArray();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = values.get(key);
            if (key.equals("bri_inc")) {
                target.put("bri", Math.max(1, Math.min(254, target.optInt("bri") + values.getInt(key))));
            } else if (!key.equals("transitiontime")) {
                target.put(key, value);
            }
            if (key.equals("xy") || key.equals("ct")) target.put("colormode", key);
            result.put(new JSONObject().put("success", new JSONObject().put(address + key, value)));
        }
        return result.toString();
    }

    private static String error(int type, String address, String description) throws JSONException {
        return new JSONArray().put(new JSONObject().put("error",
                new JSONObject().put("type", type).put("address", address).put("description", description))).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            reply = answer(exchange.getRequestMethod(), path.split("/"), body).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            reply = ("[{\"error\":{\"type\":2,\"description\":\"body contains invalid JSON\"}}]").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
