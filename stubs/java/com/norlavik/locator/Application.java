// Stand-in for the locator SDK's application entry (outside code that can't be had): id, API key, name.
package com.norlavik.locator;

public class Application
{
    private final long id;
    private final String apiKey;
    private final String name;

    public Application(long id, String apiKey, String name)
    {
        this.id = id;
        this.apiKey = apiKey;
        this.name = name;
    }

    public long getId()
    {
        return id;
    }

    public String getApiKey()
    {
        return apiKey;
    }

    public String getName()
    {
        return name;
    }
}
