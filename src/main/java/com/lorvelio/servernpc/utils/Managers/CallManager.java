/*
 * Fetches JSON over HTTPS GET and turns skin lookups into SkinData. getSkin picks the endpoints
 * and sends one through call, then getSkinData reads a texture value and signature from the parsed
 * object. For player names the Mojang UUID is looked up first through getUUID. Bad statuses and
 * error payloads end in null or an empty SkinData, while exceptions inside call escape unchanged.
 */
package com.lorvelio.servernpc.Utils.Managers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvelio.servernpc.ServerNPC;
import com.lorvelio.servernpc.Skins.SkinData;
import com.lorvelio.servernpc.Utils.Console;
import com.lorvelio.servernpc.Utils.Statics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class CallManager {
    
    private String USER_AGENT;
    private ServerNPC plugin;
    
    public CallManager(ServerNPC plugin){
        this.plugin = plugin;
        // Produces something like "lorveLio/ServerNPC/1.0" from the plugin descriptor version.
        this.USER_AGENT = String.format("lorveLio/ServerNPC/%s", plugin.getDescription().getVersion());
    }

    /**
     * Returns the parsed body only on status 200; any other status gives null, and any exception,
     * checked or not, escapes through rethrow without wrapping.
     */
    public JsonObject call(String Url)  {
        try {
            Console.debug("Calling URL: " + Url);
            URL url = new URL(Url);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Content-type", "application/json");
            final int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which is harmless for JSON since newlines
                // between tokens carry no meaning.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                Console.debug("Body of: "+Url+" = "+response.toString());
                return new Gson().fromJson(response.toString(), JsonObject.class);

            } else {
                Console.debug("ServerNPC - Connection", "GET \""+Url+"\" request not worked, response code: "+responseCode);
                return null;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * With useMineSkinAPI false both URLs are paths under Statics.API_URL with the raw skin name;
     * with it true they go straight to MineSkin and the Mojang session profile. isURL alone
     * decides which one is called.
     */
    public SkinData getSkin(String skinName, boolean isURL, boolean useMineSkinAPI){

        String mineSkinURL = "";
        String MojangURL = "";

        if(!useMineSkinAPI){
            mineSkinURL = String.format("%s/skins/mineskin/%s", Statics.API_URL, skinName);
            MojangURL = String.format("%s/skins/mojang/%s", Statics.API_URL, skinName);
        }else{
            mineSkinURL = String.format("https://api.mineskin.org/get/id/%s", skinName);
            // No Mojang URL is built when isURL is true, since only the MineSkin URL is used then,
            // which also skips the UUID request.
            MojangURL = !isURL ? String.format("https://sessionserver.mojang.com/session/minecraft/profile/%s?unsigned=false", getUUID(skinName)) : null;
        }

        JsonObject jsonData = isURL ? plugin.getCallManager().call(mineSkinURL) : plugin.getCallManager().call(MojangURL);
        return getSkinData(jsonData, isURL);

    }

    /**
     * Reads MineSkin-shaped data from data.texture and Mojang-shaped data from the first
     * properties entry. An "error" key or an empty array yields an empty SkinData, and every
     * filled result gets a new random UUID.
     */
    public SkinData getSkinData(JsonObject jsonData, boolean isURL){
        if(jsonData == null){
            return new SkinData();
        }

        if(isURL){

            if(jsonData.has("error")){
                return new SkinData();
            }

            JsonObject data = jsonData.getAsJsonObject("data");
            JsonObject texture = data.getAsJsonObject("texture");
            String texturevalue = texture.get("value").getAsString();
            String textureSignature = texture.get("signature").getAsString();

            return new SkinData(texturevalue, textureSignature, UUID.randomUUID());
        }else{
            JsonArray properties = jsonData.getAsJsonArray("properties");


            if(properties.size() <= 0){
                return new SkinData();
            }

            JsonObject data = properties.get(0).getAsJsonObject();
            String texturevalue = data.get("value").getAsString();
            String textureSignature = data.get("signature").getAsString();

            return new SkinData(texturevalue, textureSignature, UUID.randomUUID());
        }

    }

    private String getUUID(String name){
        // The "at" value is in seconds, e.g. 1000500 ms becomes 1000.
        long ts = System.currentTimeMillis() / 1000;
        JsonObject jsonData = call("https://api.mojang.com/users/profiles/minecraft/"+name+"?at="+ts);
        if(jsonData == null){
            return null;
        }

        if(jsonData.get("error") != null){
            return null;
        }

        return jsonData.get("id").getAsString();

    }



    /**
     * The cast to T is erased, so the throwable is thrown undeclared; the RuntimeException return
     * type only lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

}
