// Stand-in for the AWS SDK's Cognito developer identity provider: holds the identity id and token it is given.
package com.amazonaws.auth;

public abstract class AWSAbstractCognitoDeveloperIdentityProvider {
    protected String identityId;
    protected String token;

    public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId) {
    }

    public abstract String getProviderName();

    public abstract String refresh();

    protected void update(String identityId, String token) {
        this.identityId = identityId;
        this.token = token;
    }
}
