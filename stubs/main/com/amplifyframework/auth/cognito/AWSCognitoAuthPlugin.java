/*
 * The user name lives under one key in a private SharedPreferences file opened by configure, which
 * therefore has to run first. Sign-in writes the key, fetchAuthSession reports signed in only
 * while it exists, and getCurrentUser returns the name as both user id and user name. Sign-out
 * removes the key before calling back.
 */
package com.amplifyframework.auth.cognito;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amplifyframework.auth.*;
import com.amplifyframework.auth.options.*;
import com.amplifyframework.auth.result.*;
import com.amplifyframework.auth.result.step.AuthNextSignInStep;
import com.amplifyframework.auth.result.step.AuthSignInStep;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Consumer;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Amplify's Cognito auth plugin (the sign-in service is not rebuilt, and the plugin is
 * not served by any registry here): a user name with a password signs in on this device, the
 * signed-in user is kept until sign-out; the account operations the app does not use report that
 * they are not available.
 */
public final class AWSCognitoAuthPlugin extends AuthPlugin<Void> {
    private SharedPreferences store;

    @Override
    public String getPluginKey() {
        return "awsCognitoAuthPlugin";
    }

    @Override
    public void configure(JSONObject configuration, Context context) {
        store = context.getSharedPreferences("auth_stand_in", Context.MODE_PRIVATE);
    }

    @Override
    public Void getEscapeHatch() {
        return null;
    }

    @Override
    public String getVersion() {
        // Returns a fixed text, where the Cognito plugin reports its library version.
        return "stand-in";
    }

    @Override
    public void signIn(String username, String password, AuthSignInOptions options, Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        signIn(username, password, onSuccess, onError);
    }

    @Override
    public void signIn(String username, String password, Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        // Any non-empty user name and password sign in here with no password check, unlike the
        // Cognito plugin, which verifies them against the user pool.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            onError.accept(new AuthException("Enter a user name and a password.", "Fill in both fields."));
            return;
        }
        store.edit().putString("user", username).apply();
        onSuccess.accept(new AuthSignInResult(true, new AuthNextSignInStep(AuthSignInStep.DONE, Collections.emptyMap(), null)));
    }

    @Override
    public void fetchAuthSession(Consumer<AuthSession> onSuccess, Consumer<AuthException> onError) {
        onSuccess.accept(new AuthSession(store.contains("user")));
    }

    @Override
    public AuthUser getCurrentUser() {
        String user = store.getString("user", null);
        return user == null ? null : new AuthUser(user, user);
    }

    @Override
    public void signOut(Action onSuccess, Consumer<AuthException> onError) {
        store.edit().remove("user").apply();
        onSuccess.call();
    }

    @Override
    public void signOut(AuthSignOutOptions options, Action onSuccess, Consumer<AuthException> onError) {
        signOut(onSuccess, onError);
    }

    /**
     * Does nothing in this stub, unlike the Cognito plugin, which completes a hosted sign-in from
     * the redirect intent.
     */
    @Override
    public void handleWebUISignInResponse(Intent intent) {
    }

    @Override
    public void signUp(String a, String b, AuthSignUpOptions c, Consumer<AuthSignUpResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void confirmSignUp(String a, String b, AuthConfirmSignUpOptions c, Consumer<AuthSignUpResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void confirmSignUp(String a, String b, Consumer<AuthSignUpResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void resendSignUpCode(String a, AuthResendSignUpCodeOptions c, Consumer<AuthSignUpResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void resendSignUpCode(String a, Consumer<AuthSignUpResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void confirmSignIn(String a, AuthConfirmSignInOptions c, Consumer<AuthSignInResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void confirmSignIn(String a, Consumer<AuthSignInResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void signInWithSocialWebUI(AuthProvider a, Activity b, Consumer<AuthSignInResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void signInWithSocialWebUI(AuthProvider a, Activity b, AuthWebUISignInOptions c, Consumer<AuthSignInResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void signInWithWebUI(Activity b, Consumer<AuthSignInResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void signInWithWebUI(Activity b, AuthWebUISignInOptions c, Consumer<AuthSignInResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void rememberDevice(Action d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void forgetDevice(Action d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void forgetDevice(AuthDevice a, Action d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void fetchDevices(Consumer<List<AuthDevice>> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void resetPassword(String a, AuthResetPasswordOptions c, Consumer<AuthResetPasswordResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void resetPassword(String a, Consumer<AuthResetPasswordResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void confirmResetPassword(String a, String b, AuthConfirmResetPasswordOptions c, Action d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void confirmResetPassword(String a, String b, Action d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void updatePassword(String a, String b, Action d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void fetchUserAttributes(Consumer<List<AuthUserAttribute>> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void updateUserAttribute(AuthUserAttribute a, AuthUpdateUserAttributeOptions c, Consumer<AuthUpdateAttributeResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void updateUserAttribute(AuthUserAttribute a, Consumer<AuthUpdateAttributeResult> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void updateUserAttributes(List<AuthUserAttribute> a, AuthUpdateUserAttributesOptions c, Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void updateUserAttributes(List<AuthUserAttribute> a, Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void resendUserAttributeConfirmationCode(AuthUserAttributeKey a, AuthResendUserAttributeConfirmationCodeOptions c, Consumer<AuthCodeDeliveryDetails> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void resendUserAttributeConfirmationCode(AuthUserAttributeKey a, Consumer<AuthCodeDeliveryDetails> d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void confirmUserAttribute(AuthUserAttributeKey a, String b, Action d, Consumer<AuthException> e) {
        unavailable(e);
    }

    @Override
    public void deleteUser(Action d, Consumer<AuthException> e) {
        unavailable(e);
    }

    private static void unavailable(Consumer<AuthException> onError) {
        onError.accept(new AuthException("Not available in this stand-in.", "Sign in with a user name and password."));
    }
}
