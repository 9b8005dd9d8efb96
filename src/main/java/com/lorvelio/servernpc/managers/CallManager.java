/*
 * Resolves a skin argument into SkinData, checking the plugin's skin cache first and making HTTPS
 * JSON lookups otherwise. Statics splits the argument into a type and a name. MineSkin types query
 * by uuid or by id; any other type first resolves a player name to a profile id and then fetches
 * the signed profile. getSkinData pulls the value and signature out of the response, and the
 * result is cached under the name and type. Failed lookups yield an empty SkinData instead of
 * null.
 */
package com.lorvelio.servernpc.managers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvelio.npcapi.skins.SkinData;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.utils.Console;
import com.lorvelio.servernpc.utils.Statics;
import com.lorvelio.servernpc.utils.enums.CommandSkinType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import lombok.SneakyThrows;

public class CallManager {

    private final ServerNPC plugin;
    /**
     * Sent as User-Agent on every request, carrying the plugin version.
     */
    private final String USER_AGENT;

    public CallManager(ServerNPC plugin) {
        this.plugin = plugin;
        this.USER_AGENT = String.format("NpcDev/ServerNPC/%s", plugin.getDescription().getVersion());
    }

    public SkinData getSkin(String s) throws IOException {
        CommandSkinType type = Statics.getSkinType(s);
        String skin = Statics.getSkin(s);

        // The cache is keyed by both skin name and type, so the same name under another type is
        // looked up separately.
        SkinData cached = ServerNPC.getInstance().getSkinCache().getSkin(skin, type);
        Console.debug("Skin", skin, "is cached: " + (cached != null));
        if (cached != null) {
            Console.debug("Skin", skin, "is cached, returning from cache.");
            return cached;
        }

        String uuid = null;
        String url = null;

        if (type.equals(CommandSkinType.MINESKIN)) {
            url = String.format("https://api.mineskin.org/get/uuid/%s", skin);
        } else if (type.equals(CommandSkinType.LEGACY_MINESKIN)) {
            url = String.format("https://api.mineskin.org/get/id/%s", skin);
        } else {
            uuid = getUUID(skin);
            url = String.format("https://sessionserver.mojang.com/session/minecraft/profile/%s?unsigned=false", uuid);
        }

        JsonObject body = null;
        if (url != null)
            body = plugin.getCallManager().call(url);
        // A null body (failed request) gives an empty SkinData. That result is named and cached
        // like any other.
        SkinData toReturn = getSkinData(body, type);
        toReturn.setName(skin);
        ServerNPC.getInstance().getSkinCache().setSkin(skin, type, toReturn);
        return toReturn;
    }

    /**
     * Issues a GET request and, on status 200, joins the response lines without separators and
     * parses the result as a JSON object. Any other status is logged and returns null. IO errors
     * propagate unchecked through SneakyThrows.
     */
    @SneakyThrows
    private JsonObject call(String url) {
        Console.debug("Calling URL: " + url);
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();

        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-type", "application/json");

        // getResponseCode sends the request and waits for the status.
        final int status = connection.getResponseCode();
        if (status == 200) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = reader.readLine()) != null) {
                content.append(inputLine);
            }
            reader.close();

            String body = content.toString();

            Console.debug("Body of: " + url + " = " + body);

            return new Gson().fromJson(body, JsonObject.class);
        } else {
            Console.debug("ServerNPC - Connection", "GET \"" + url + "\" request not worked, response code: " + status);
            return null;
        }
    }

    /**
     * MineSkin responses carry the texture at data.texture.value and data.texture.signature, and
     * an "error" key gives an empty SkinData. Profile responses use the first element of
     * properties, and an empty array gives an empty SkinData. Each successful result gets a fresh
     * random UUID.
     */
    private SkinData getSkinData(JsonObject body, CommandSkinType type) {
        if (body != null) {
            if (type.equals(CommandSkinType.LEGACY_MINESKIN) || type.equals(CommandSkinType.MINESKIN)) {
                if (body.has("error"))
                    return new SkinData();
                JsonObject jsonObject = body.getAsJsonObject("data").getAsJsonObject("texture");
                String value = jsonObject.get("value").getAsString();
                String signature = jsonObject.get("signature").getAsString();
                return new SkinData(value, signature, UUID.randomUUID());
            } else {
                JsonArray array = body.getAsJsonArray("properties");

                if (array.size() > 0) {
                    JsonObject jsonObject = array.get(0).getAsJsonObject();
                    String value = jsonObject.get("value").getAsString();
                    String signature = jsonObject.get("signature").getAsString();
                    return new SkinData(value, signature, UUID.randomUUID());
                } else
                    return new SkinData();
            }
        }
        return new SkinData();
    }

    /**
     * Appends the current time in seconds as the "at" parameter. Returns the "id" field, or null
     * when the call failed or the response has an "error" key.
     */
    private String getUUID(String string) {
        long timestamp = System.currentTimeMillis() / 1000;
        String url = "https://api.mojang.com/users/profiles/minecraft/" + string + "?at=" + timestamp;
        JsonObject jsonData = call(url);
        if (jsonData != null && jsonData.get("error") == null) {
            return jsonData.get("id").getAsString();
        } else
            return null;
    }

}
