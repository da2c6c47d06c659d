package com.mitara.notes.share.webpage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.draberen.notes.RlsNotesAccountManager;
import com.mitara.notes.utils.ToolsUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import servers.SnsTls;
import servers.WebPageShareServer;

@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class UploadWrapperTest {
    private static WebPageShareServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new WebPageShareServer();
        sServer.start(SnsTls.serverContext());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void uploads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("user_id", "u1");
        data.putString("token", "T1");
        AccountManager.get(app).addAccountExplicitly(new Account("alice", "com.draberen.notes.account"), "T1", data);
        Settings.System.putString(app.getContentResolver(), "smartisan_cloud_temp_imei", "123456789012345");
        Files.write(new File(ToolsUtil.getAttImageStorageFolder(), "a.jpg").toPath(), new byte[] {1, 2, 3});
        RlsNotesAccountManager manager = new RlsNotesAccountManager();
        manager.requestTicket();
        System.out.println("ticket " + manager.getTicket());
        UploadWrapper w = new UploadWrapper(app, manager);
        final String[] out = new String[1];
        w.upload(new WebPage("T", "hello<image w=1 h=1 describe= name=a.jpg>", 0, new ArrayList<String>(Arrays.asList("a.jpg"))),
                new UploadWrapper.OnShareWebPageResonseHandler() {
                    public void onSucess(WebpageUploadResult r) { out[0] = "ok " + r.getData().getUrl(); }
                    public void onFailure(WebpageUploadResult r) { out[0] = "fail " + r.getErrInfo().getErrString(); }
                    public void onNetWorkFailure(int s, String r) { out[0] = "net " + s + " " + r; }
                });
        for (int i = 0; i < 500 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(out[0] + " " + sServer.requests());
        assertEquals("ok", out[0].substring(0, 2));
    }
}
