/*
 * OkHttp interceptor for the GraphQL client built in UserLoginTask.login: it copies each outgoing
 * request, sets a JSON content type and a bearer Authorization header, then sends the copy on.
 */
package com.calrerio.smart_analysis_lite.fragments.users_management;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class AuthInterceptor implements Interceptor {
    /**
     * The token is read from the fragment on every request, so login() stores it before enqueuing
     * the query.
     */
    final SignInFragment.UserLoginTask loginTask;

    AuthInterceptor(SignInFragment.UserLoginTask task) {
        loginTask = task;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        // Request customization: add request headers
        Request.Builder requestBuilder = original.newBuilder()
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Authorization", "Bearer " + loginTask.fragment.accessToken)
                .method(original.method(), original.body());

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
