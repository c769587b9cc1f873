// Stand-in for the locator SDK's toolkit (outside code that can't be had): checks logins against
// the server's accounts and lists the applications of the signed-in account.
package com.norlavik.locator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

public class Toolkit
{
    private final NetworkManager networkManager;

    public Toolkit(NetworkManager networkManager)
    {
        this.networkManager = networkManager;
    }

    public LoginResult login(String email, String password)
    {
        try
        {
            JSONObject account = findAccount(email);
            return account != null && account.optString("password").equals(password)
                    ? LoginResult.LOGIN_SUCCESS : LoginResult.LOGIN_FAILED;
        }
        catch (IOException e)
        {
            return LoginResult.REQUEST_FAILED;
        }
    }

    /** The applications of the account set with setDefaultAuth; empty when it does not sign in. */
    public CppVectorOfApplications getApplications()
    {
        CppVectorOfApplications result = new CppVectorOfApplications();
        try
        {
            JSONObject account = findAccount(networkManager.getUser());
            if (account == null || !account.optString("password").equals(networkManager.getPassword()))
            {
                return result;
            }
            JSONArray ids = account.optJSONArray("applications");
            JSONArray applications = networkManager.readArray("applications.json");
            for (int i = 0; ids != null && i < ids.length(); i++)
            {
                for (int j = 0; j < applications.length(); j++)
                {
                    JSONObject app = applications.optJSONObject(j);
                    if (app != null && app.optLong("id") == ids.optLong(i))
                    {
                        result.add(new Application(app.optLong("id"), app.optString("apiKey"), app.optString("name")));
                    }
                }
            }
        }
        catch (IOException e)
        {
            // a failed request lists nothing
        }
        return result;
    }

    private JSONObject findAccount(String email) throws IOException
    {
        JSONArray accounts = networkManager.readArray("accounts.json");
        for (int i = 0; email != null && i < accounts.length(); i++)
        {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null && email.equalsIgnoreCase(account.optString("email")))
            {
                return account;
            }
        }
        return null;
    }
}
