// Stand-in for the locator SDK's network manager (outside code that can't be had). Instead of the
// network it answers every request from a folder: the root is the system property
// "locator.server.root" (default "stubs/server"), the instance folder is the first label of the
// base URL's host. A missing instance folder, or a provider without connection, fails the request.
package com.norlavik.locator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NetworkManager
{
    private final String baseDir;
    private INetworkProvider provider;
    private String baseUrl;
    private String uid;
    private String user;
    private String password;
    private String apiKey;
    /** The upload monitor last made on this manager; a finished recording starts its upload through it. */
    volatile UploadMonitor uploadMonitor;

    public NetworkManager(String baseDir)
    {
        this.baseDir = baseDir;
    }

    public void init(INetworkProvider provider)
    {
        this.provider = provider;
    }

    public void setDefaultBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public void setDefaultUID(String uid)
    {
        this.uid = uid;
    }

    public void setDefaultAuth(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    public void setDefaultApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }

    public void delete()
    {
    }

    public String getBaseDir()
    {
        return baseDir;
    }

    public String getUid()
    {
        return uid;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getApiKey()
    {
        return apiKey;
    }

    /** The server's folder for the current base URL; fails as a request to an unreachable server. */
    public File serverFolder() throws IOException
    {
        if (provider == null || !provider.isConnected())
        {
            throw new IOException("No network connection");
        }
        String host = baseUrl == null ? null : URI.create(baseUrl).getHost();
        if (host == null)
        {
            throw new IOException("No base URL");
        }
        String instance = host.split("\\.")[0];
        File folder = new File(System.getProperty("locator.server.root", "stubs/server"), instance);
        if (!folder.isDirectory())
        {
            throw new IOException("Unknown host " + host);
        }
        return folder;
    }

    /** A file of the server, by its path below the instance folder (it need not exist). */
    public File serverFile(String path) throws IOException
    {
        return new File(serverFolder(), path);
    }

    public String readText(String path) throws IOException
    {
        File file = serverFile(path);
        if (!file.isFile())
        {
            throw new IOException("Not found: " + path);
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public JSONObject readObject(String path) throws IOException
    {
        try
        {
            return new JSONObject(readText(path));
        }
        catch (JSONException e)
        {
            throw new IOException("Bad answer for " + path, e);
        }
    }

    public JSONArray readArray(String path) throws IOException
    {
        try
        {
            return new JSONArray(readText(path));
        }
        catch (JSONException e)
        {
            throw new IOException("Bad answer for " + path, e);
        }
    }

    public void writeFile(String path, byte[] data) throws IOException
    {
        File file = serverFile(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
