/*
 * Supplies AWS Cognito developer-authenticated identity credentials. The token and identity id are
 * set from outside, and each refresh first asks HerokuManager to request upload credentials, then
 * hands the current id and token to the base class.
 */
package com.dalsabex.hydetext;

import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

import org.json.JSONException;

public class AWSS3Provider extends AWSAbstractCognitoDeveloperIdentityProvider {
    private static final String TAG = "AWSS3Provider";

    private static final String authRoleArn = "arn:aws:iam::000000000000:role/Cognito_PTextAuth_DefaultRole";
    private static final String unauthRoleArn = "arn:aws:iam::000000000000:role/Cognito_PTextAuth_DefaultRole";

    public AWSS3Provider(String accountId, String identityPoolId, Regions region) {
        super(accountId, identityPoolId);
    }

    /**
     * SetToken and SetIdentityID store the values that refresh passes to update and returns.
     */
    public void SetToken(String token) {
        this.token = token;
    }

    public void SetIdentityID(String id) {
        this.identityId = id;
    }

    @Override
    public String getProviderName() {
        return "Cognito";
    }

    @Override
    public String refresh() {
        try {
            HerokuManager.instance().RequestUploader();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "AWS S3 Provider refresh");
        update(identityId, token);
        return token;
    }

    public void createToken() {

    }
}
