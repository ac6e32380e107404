package com.dorlatra.lanterio.mobile.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dorlatra.lanterio.mobile.android.application.BaseActivity;
import com.dorlatra.lanterio.mobile.android.global.Global;

public class SignInTest extends AppTest {

    @Test
    public void signInOpensHome() throws Exception {
        String email = newUser("Ann");
        BaseActivity home = signIn(email);
        assertEquals(email, Global.getInstance().user.getUserEmail());
    }
}
