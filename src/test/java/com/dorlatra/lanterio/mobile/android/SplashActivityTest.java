/*
 * Checks that the splash screen's two buttons open the sign-in and sign-up screens. The activity
 * comes from AppTest's launch, and each started intent is read from Robolectric's shadow.
 */
package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;

import com.dorlatra.lanterio.mobile.android.application.LoginActivity;
import com.dorlatra.lanterio.mobile.android.application.SignUpActivity;
import com.dorlatra.lanterio.mobile.android.application.SplashActivity;
import com.lanterio.app.R;

public class SplashActivityTest extends AppTest {

    @Test
    public void buttonsLeadToSignInAndSignUp() {
        SplashActivity splash = launch();

        splash.findViewById(R.id.signInButton).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the second click's
        // intent is read on its own and not confused with the first.
        Intent signIn = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());

        splash.findViewById(R.id.signUpButton).performClick();
        Intent signUp = shadowOf(splash).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
    }
}
