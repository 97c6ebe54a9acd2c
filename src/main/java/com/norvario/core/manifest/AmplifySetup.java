package com.norvario.core.manifest;

import android.app.Application;
import android.content.Context;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.AmplifyConfiguration;

import org.json.JSONObject;

/**
 * Configures Amplify, which the cognito login signs in through.
 */
public class AmplifySetup {
    public void configurePlugins(Context context, Application application) throws AmplifyException {
        Amplify.configure(AmplifyConfiguration.fromJson(new JSONObject()), context);
    }
}
