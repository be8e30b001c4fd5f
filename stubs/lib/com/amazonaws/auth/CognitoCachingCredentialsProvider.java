// Stand-in for the AWS SDK's Cognito credentials provider: plain, it only keeps its identity provider.
package com.amazonaws.auth;

import android.content.Context;

public class CognitoCachingCredentialsProvider {
    final AWSAbstractCognitoDeveloperIdentityProvider identityProvider;

    public CognitoCachingCredentialsProvider(Context context, AWSAbstractCognitoDeveloperIdentityProvider identityProvider,
                                             String unauthRoleArn, String authRoleArn) {
        this.identityProvider = identityProvider;
    }
}
