package com.norvario.core.manifest;

import android.app.Application;
import android.content.Context;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;

/**
 * Configures Amplify, which the cognito login signs in through, from res/raw/amplifyconfiguration.
 */
public class AmplifySetup {
    public void configurePlugins(Context context, Application application) throws AmplifyException {
        // Plugins have to be added before configure; Amplify refuses plugins added after it is
        // configured.
        Amplify.addPlugin(new AWSCognitoAuthPlugin());
        Amplify.configure(application);
    }
}
