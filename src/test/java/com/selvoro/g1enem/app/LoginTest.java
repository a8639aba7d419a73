/*
 * Drives the log-in paths: the e-mail form's validation, wrong and right passwords and an
 * automatic sign-in from saved credentials; password recovery with a known and an unknown address;
 * a POST against a server that drops the connection; and Facebook and Google log-in, whose
 * accounts come from stubs.account.* system properties. The @After method clears those properties
 * so one test's account does not carry into the next. Social log-in ends on the SignUp2Activity
 * profile form, and logInWith returns the application so tests can read the playerInfo it filled.
 */
package com.selvoro.g1enem.app;

import static com.selvoro.g1enem.app.SignUpTest.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log in by e-mail (EmailLoginActivity, with Smart Lock), password recovery
 * (PasswordRecoveryActivity), and Facebook and Google log-in (LoginActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @After
    public void noAccount() {
        // All four keys are cleared even though each test sets only some of them: Facebook sets id
        // and name, Google also email.
        for (String key : new String[] {"id", "name", "email", "gender"}) {
            System.clearProperty("stubs.account." + key);
        }
    }

    static Activity emailLoginScreen() {
        // Opens the login screen, then its e-mail form.
        return emailLogin(loginScreen());
    }

    @Test
    public void logInByEmail() throws Exception {
        register("Bruno Lima", "login@exemplo.com.br");
        Activity emailLogin = emailLoginScreen();
        assertEquals(EmailLoginActivity.class, emailLogin.getClass());
        // Back on the e-mail form returns to LoginActivity and finishes the form.
        click(emailLogin, R.id.back_button);
        assertEquals(LoginActivity.class, next(emailLogin).getClass());
        assertTrue(emailLogin.isFinishing());

        emailLogin = emailLoginScreen();
        // Errors come in order: a malformed address, then an empty password, then the server's
        // wrong-password answer. As the expected strings show, refusal joins the alert's title and
        // message with a bar.
        fill(emailLogin, R.id.email, "bruno.exemplo.com.br");
        assertEquals("Problema no e-mail|Por favor digite um e-mail válido.", refusal(emailLogin, R.id.signup_button));
        fill(emailLogin, R.id.email, "login@exemplo.com.br");
        assertEquals("Problema na senha|Por favor digite sua senha.", refusal(emailLogin, R.id.signup_button));
        fill(emailLogin, R.id.password, "errada");
        assertEquals("Problema na entrada!|Senha incorreta.", refusal(emailLogin, R.id.signup_button));
        fill(emailLogin, R.id.password, PASSWORD);
        click(emailLogin, R.id.signup_button);
        Activity home = next(emailLogin);
        assertEquals(HomeActivity.class, home.getClass());
        AndroidApplication app = (AndroidApplication) home.getApplication();
        // After a successful sign-in, playerInfo holds the name given at registration.
        assertEquals("Bruno Lima", app.playerInfo.getString("name"));

        // Smart Lock offers the saved login: the form fills itself and signs in.
        emailLogin = start(new Intent(app, EmailLoginActivity.class));
        assertEquals(HomeActivity.class, next(emailLogin).getClass());
        // The e-mail field holds the saved address, so the form was filled in before it signed in.
        assertEquals("login@exemplo.com.br", ((EditText) emailLogin.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void recoverPassword() throws Exception {
        register("Carla Dias", "recover@exemplo.com.br");
        Activity emailLogin = emailLoginScreen();
        fill(emailLogin, R.id.email, "recover@exemplo.com.br");
        click(emailLogin, R.id.recover_button);
        // The recovery screen opens with the address already typed on the e-mail form.
        Activity recovery = next(emailLogin);
        assertEquals(PasswordRecoveryActivity.class, recovery.getClass());
        assertEquals("recover@exemplo.com.br", ((EditText) recovery.findViewById(R.id.email)).getText().toString());

        // A registered address also gives an alert, with the server's confirmation text.
        assertEquals("Recuperação de senha|Enviamos as instruções de recuperação de senha para o seu e-mail.",
                refusal(recovery, R.id.send_button));
        fill(recovery, R.id.email, "ninguem@exemplo.com.br");
        assertEquals("Problema na recuperação!|E-mail não cadastrado.", refusal(recovery, R.id.send_button));

        click(recovery, R.id.back_button);
        assertTrue(recovery.isFinishing());
        // Closing recovery slides the previous screen in from the left.
        assertEquals(R.animator.slide_in_left, shadowOf(recovery).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void postGivesFailAnswerWhenServerDropsConnection() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is closed without any response being written.
        dropping.createContext("/", HttpExchange::close);
        dropping.start();
        String answer = Util.post("http://127.0.0.1:" + dropping.getAddress().getPort() + "/api/v1/password_recovery", "{}");
        dropping.stop(0);
        // Util.post turns the dropped connection into a JSON body with status fail instead of
        // throwing.
        assertEquals("fail", new JSONObject(answer).getString("status"));
    }

    /** Logs in through the login screen's button, with the stubs.account.* account; returns the app on the profile form. */
    static AndroidApplication logInWith(int button) {
        Activity login = loginScreen();
        click(login, button);
        Activity profile = next(login);
        // Social log-in leads to the profile form, not to Home.
        assertEquals(SignUp2Activity.class, profile.getClass());
        return (AndroidApplication) profile.getApplication();
    }

    @Test
    public void logInWithFacebook() throws Exception {
        System.setProperty("stubs.account.id", "fb-1001");
        System.setProperty("stubs.account.name", "Davi Rocha");
        AndroidApplication app = logInWith(R.id.facebook_login);
        // The Facebook id from the property is stored as fbid in playerInfo.
        assertEquals("fb-1001", app.playerInfo.getString("fbid"));
        assertEquals("Davi Rocha", app.playerInfo.getString("name"));
    }

    @Test
    public void logInWithGoogle() throws Exception {
        System.setProperty("stubs.account.id", "g-2002");
        System.setProperty("stubs.account.name", "Eva Nunes");
        System.setProperty("stubs.account.email", "eva@exemplo.com.br");
        AndroidApplication app = logInWith(R.id.google_signin);
        assertEquals("Eva Nunes", app.playerInfo.getString("name"));
        assertEquals("eva@exemplo.com.br", app.playerInfo.getString("email"));
        // The push token the app was handed reaches the server with the login.
        assertNotNull(app.deviceToken);
        // The server stores the push token under the userId it returned for this login.
        assertEquals(app.deviceToken, server.getFcmRegistrationToken(app.playerInfo.getString("userId")));
    }
}
