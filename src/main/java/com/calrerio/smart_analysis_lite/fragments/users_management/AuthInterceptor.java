package com.calrerio.smart_analysis_lite.fragments.users_management;

import sa.a0_2;
import sa.s_2;
import sa.y_2;

class AuthInterceptor implements s_2 {
    final SignInFragment.UserLoginTask loginTask;

    AuthInterceptor(SignInFragment.UserLoginTask task) {
        loginTask = task;
    }

    @Override
    public a0_2 a(s_2.a_2 chain) {
        y_2 original = chain.a();

        // Request customization: add request headers
        y_2.a_2 requestBuilder = original.g()
                .c("Content-Type", "application/json; charset=UTF-8")
                .c("Authorization", "Bearer " + loginTask.fragment.accessToken)
                .e(original.f(), original.a());

        y_2 request = requestBuilder.a();
        return chain.d(request);
    }
}
