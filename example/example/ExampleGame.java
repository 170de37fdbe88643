package example;

import android.app.Activity;
import android.app.Application;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.RoleUploadCallback;
import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;
import com.xiaomi.gamecenter.sdk.entry.RoleInfo;
import com.xiaomi.gamecenter.sdk.init.SdkInitializer;
import com.xiaomi.gamecenter.sdk.reqs.ReqInit;
import com.xiaomi.gamecenter.sdk.roleupload.RoleUploadManager;
import com.xiaomi.gamecenter.sdk.user.AccountInfo;
import com.xiaomi.gamecenter.sdk.utils.AccountManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

/**
 * A game that embeds the SDK, run under Robolectric against the stub servers:
 * {@code mvn -B -q test -Dtest=ExampleGame -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleGame.GameApplication.class)
public class ExampleGame {

    /** The game's Application, named by its manifest: it starts the SDK before any screen is created. */
    public static class GameApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Starting the SDK in Application.onCreate means it is running before play() builds
            // its activity and calls GameSdk.getInstance().
            SdkInitializer.initialize(this, "2882303761517000000", "5000000000000");
        }
    }

    /** The stub servers stand for the internet here, so they are up before the game's Application is created. */
    @BeforeClass
    public static void internet() {
        StubServer.start();
    }

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric creates the @Config Application before each test method, so getInstance() is
        // already set by now.
        AppInfo2 app = GameSdk.getInstance().getAppInfo();
        System.out.println("SDK started for app " + app.getAppId());

        System.out.println("init answer: " + new ReqInit(game, app).requestMenuInfo());

        // The sign-in service is not part of the SDK: the game hands the signed-in user over.
        app.setLoginInfo(new LoginInfo("1001", "open-1001", "session-1001", "token-1001"));
        AccountInfo.fromJson("{\"retCode\":0,\"uuid\":1001,\"serviceToken\":\"token-1001\"}",
                AccountManager.getInstance().getAccountType(app.getAppId()));

        // The upload answers on another thread. Either callback counts down once, so the first
        // answer of either kind ends the wait.
        CountDownLatch done = new CountDownLatch(1);
        RoleUploadManager.getInstance().uploadRole(app, new RoleInfo("{\"roleId\":\"r1\",\"roleName\":\"Knight\",\"level\":7}"),
                new RoleUploadCallback() {
                    @Override
                    public void onSuccess() {
                        System.out.println("role upload: success");
                        done.countDown();
                    }

                    @Override
                    public void onFailure(int code) {
                        System.out.println("role upload: failed with " + code);
                        done.countDown();
                    }
                });
        // await returns false after 20 s with no answer. Its result is not checked, so play()
        // returns either way and prints nothing about the upload.
        done.await(20, TimeUnit.SECONDS);
    }
}
