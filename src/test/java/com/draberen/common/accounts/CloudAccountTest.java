/*
 * Robolectric tests that drive the sync activity's account screens end to end against local HTTP
 * servers. Calls to the account and sync host names are routed to an AccountServer and a
 * SyncServer. Helpers find views in the top fragment, set text, click, and poll by advancing the
 * main looper while background threads run. Each test creates users on the server, walks through
 * sign-in, registration or the settings screen, and checks the screen by fragment tag, the latest
 * toast, the AccountManager entries and the server's ticket state. setUp clears the account
 * singletons so each test uses its own application. tearDown waits for background tasks before
 * stopping the servers.
 */
package com.draberen.common.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draberen.common.accounts.choosecountry.ChooseCountryActivity;
import com.draberen.common.accounts.choosecountry.SectionListItem;
import com.draberen.common.sync.R;
import com.draberen.common.sync.db.CommonDBHelper;
import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.task.CloudSyncTaskFactory;
import com.draberen.common.sync.task.ThreadExecutorManager;
import com.draberen.common.sync.util.CloudSyncAccountsUtil;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.widget.SettingItemSwitch;
import com.draberen.common.testing.CloudRoutes;
import com.draberen.common.testing.SyncHost;
import com.draberen.notes.sync.MainSyncActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import servers.AccountServer;
import servers.CloudHttpServer;
import servers.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    /**
     * Account type that AccountManager lookups are filtered by; a signed-in device has exactly one
     * account of this type.
     */
    private static final String TYPE = "com.draberen.notes.account";
    private static final String PHONE = "13800000000";
    private static final String EMAIL = "li@example.com";

    private AccountServer mServer;
    private SyncServer mSyncServer;
    private Application mApp;
    private AccountManager mAccounts;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // The account singletons keep the context of the first app start; each test has its own.
        SyncHost.reset(SmartisanAccountManager.class, "sInstance");
        SyncHost.reset(SmartisanAccountManager.class, "sSmartisanAccount");
        SyncHost.reset(CloudSyncAccountsUtil.class, "sAccountManager");
        mServer = new AccountServer();
        mSyncServer = new SyncServer(mServer);
        // Several account host names lead to the same local server, so any host the code under
        // test picks reaches it.
        CloudRoutes.carry(mServer.start(), "api-account.example", "api-account.vendor.example",
                "accounts.vendor.example", "api-account.accounts.example");
        // Sync requests go to their own local server.
        CloudRoutes.carry(mSyncServer.start(), "api-sync-cloud.example");
        mApp = RuntimeEnvironment.getApplication();
        mAccounts = AccountManager.get(mApp);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for pending background tasks first, so none of them reaches a stopped server or
        // runs into the next test.
        SyncHost.awaitTasksEnd();
        mSyncServer.stop();
        mServer.stop();
    }


    /**
     * setup() takes the activity through create, start and resume, so its first fragment is
     * already attached.
     */
    private void launch(Intent intent) {
        mActivity = Robolectric.buildActivity(MainSyncActivity.class, intent).setup().get();
    }

    /**
     * Each screen is a fragment in the container, and the tests identify screens by the fragment's
     * local tag.
     */
    private BaseFragment top() {
        return (BaseFragment) mActivity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked; a wrong type fails at the caller with a ClassCastException.
        return (T) top().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** The notice screen's buttons: 2 signs in, 3 registers. */
    private void clickNotice(int child) {
        ((ViewGroup) view(R.id.description_content).getParent()).getChildAt(child).performClick();
    }

    /**
     * Polls up to 1000 times. Each round advances the main looper by 50 ms of fake time and sleeps
     * 10 ms of real time so background threads can progress. That allows about 10 s real and 50 s
     * fake time before the final assert fails.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private void waitForScreen(final String tag) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tag.equals(top().getLocalTag());
            }
        });
    }

    /**
     * Only the latest toast is compared, so a toast from an earlier step still matches; callers
     * that expect the same toast twice reset it in between.
     */
    private void waitForToast(final int string) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mApp.getString(string).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * True waits for exactly one account of the type; false waits for any other count, which is
     * zero in these tests.
     */
    private void waitForAccount(final boolean present) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (mAccounts.getAccountsByType(TYPE).length == 1) == present;
            }
        });
    }

    /**
     * Stops right after the click; callers wait for whichever screen or toast they expect.
     */
    private void signIn(String phone, String password) throws Exception {
        launch(new Intent(mApp, MainSyncActivity.class));
        clickNotice(2);
        waitForScreen("LoginFragment");
        type(R.id.account_name, phone);
        type(R.id.account_password, password);
        click(R.id.loginButton);
    }

    /** A session the server opened for the user, added to the device. */
    private String addSignedInAccount(String uid) throws Exception {
        // Builds the state of an earlier sign-in: an account holding a ticket the server really
        // issued, added through the account manager singleton. The ticket is returned so tests can
        // check it on the server later.
        SmartisanAccount account = new SmartisanAccount(uid);
        account.setEmail(EMAIL);
        account.setPhotoURL("");
        account.setTicket(mServer.newTicket(uid));
        SmartisanAccountManager.getInstance(mApp).addAccount(account);
        return account.getTicket();
    }

    /**
     * The notice screen comes first. Button 2 opens sign-in, back returns to the notice screen,
     * and button 3 opens registration.
     */
    @Test
    public void noticeScreenOpensSignInAndRegister() throws Exception {
        launch(new Intent(mApp, MainSyncActivity.class));
        assertEquals("LoginOrRegisterFragment", top().getLocalTag());
        assertEquals(mApp.getString(R.string.description_content, mApp.getString(R.string.note)),
                text(R.id.description_content));
        clickNotice(2);
        waitForScreen("LoginFragment");
        mActivity.onBackPressed();
        waitForScreen("LoginOrRegisterFragment");
        clickNotice(3);
        waitForScreen("RegisterFragment");
    }

    @Test
    public void signInByPhoneAddsTheAccountAndOpensSyncSettings() throws Exception {
        String uid = mServer.addUser(PHONE, EMAIL, "secret1", "1");
        // Seven digits are too short for a phone number, so the sign-in button stays disabled.
        signIn("1380000", "secret1");
        assertFalse(view(R.id.loginButton).isEnabled());
        // The default country code shown before any pick.
        assertEquals("+86 ", text(R.id.login_phone_state_code));
        click(R.id.forget_pwd);
        // Forgotten password opens an activity for that address instead of a screen inside the
        // app.
        assertEquals("https://account.example/#/forgotPassword",
                shadowOf(mApp).getNextStartedActivity().getDataString());

        type(R.id.account_name, PHONE);
        click(R.id.loginButton);
        waitForScreen("SettingFragment");
        // The device account is named by the user's e-mail and stores the server ticket as its
        // password.
        Account account = mAccounts.getAccountsByType(TYPE)[0];
        assertEquals(EMAIL, account.name);
        assertEquals(mServer.ticketOf(uid), mAccounts.getPassword(account));
        assertEquals(EMAIL, text(R.id.username));
        assertTrue(SmartisanAccountManager.getInstance(mApp).isSyncEnable(3));
    }

    /**
     * Error paths of sign-in. A malformed e-mail keeps the button disabled, and an unknown e-mail
     * gives its toast. Two wrong passwords give the password error, and the third asks for a
     * captcha and shows its field. The correct password with the server's captcha then signs in.
     */
    @Test
    public void signInErrorsAndTheCaptcha() throws Exception {
        mServer.addUser(PHONE, EMAIL, "secret1", "1");
        signIn("", "secret1");
        click(R.id.login_type_layout);
        type(R.id.account_password, "secret1");
        type(R.id.account_name, "li@example");
        assertFalse(view(R.id.loginButton).isEnabled());
        type(R.id.account_name, "wu@example.com");
        click(R.id.loginButton);
        waitForToast(R.string.unregisteredEmail);

        type(R.id.account_name, EMAIL);
        type(R.id.account_password, "secret2");
        // Resetting the toast each round makes waitForToast wait for the new toast rather than
        // match the previous one.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            click(R.id.loginButton);
            waitForToast(R.string.passwordError);
        }
        click(R.id.loginButton);
        waitForToast(R.string.inputVerificationCode);
        assertEquals(View.VISIBLE, view(R.id.account_verification_code).getVisibility());
        // The button stays disabled until a captcha is typed.
        assertFalse(view(R.id.loginButton).isEnabled());

        type(R.id.account_password, "secret1");
        type(R.id.verification_code, mServer.captcha());
        click(R.id.loginButton);
        waitForScreen("SettingFragment");
    }

    /** Opens the register screen, asks for the SMS code and types it. */
    private void registerUpToTheSmsCode() throws Exception {
        launch(new Intent(mApp, MainSyncActivity.class));
        clickNotice(3);
        waitForScreen("RegisterFragment");
        type(R.id.editEmail, "wang@example.com");
        type(R.id.editPhone, "13900000000");
        click(R.id.verificationBtn);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.lastSms("13900000000") != null;
            }
        });
        // The code is read from the SMS the server recorded for that number.
        type(R.id.editVerificationCode, mServer.lastSms("13900000000"));
    }

    /**
     * Full registration. After the SMS code, the code button turns into the next-step button,
     * which leads to the password screen. Done adds the account and shows the sync prompt, which
     * back does not leave. Enabling sync opens the settings screen with task 3 on, and the last
     * broadcast carries taskId 3.
     */
    @Test
    public void registerWithTheSmsCodeThenTurnOnSync() throws Exception {
        registerUpToTheSmsCode();
        assertEquals(mApp.getString(R.string.nextStep), text(R.id.verificationBtn));
        click(R.id.verificationBtn);
        waitForScreen("PasswordInitFragment");
        type(R.id.editPassword, "secret2");
        // Focusing the confirm field before typing matches the order a user would follow between
        // the two password fields.
        view(R.id.editConfirmPassword).requestFocus();
        type(R.id.editConfirmPassword, "secret2");
        click(R.id.doneBtn);

        waitForScreen("UserPromptFragment");
        assertEquals("wang@example.com", mAccounts.getAccountsByType(TYPE)[0].name);
        // Back is expected to be ignored on the prompt, so the check right after finds the same
        // screen.
        mActivity.onBackPressed();
        assertEquals("UserPromptFragment", top().getLocalTag());
        click(R.id.enableCloudService);
        waitForScreen("SettingFragment");
        assertTrue(SmartisanAccountManager.getInstance(mApp).isSyncEnable(3));
        assertEquals(3, shadowOf(mApp).getBroadcastIntents().get(
                shadowOf(mApp).getBroadcastIntents().size() - 1).getIntExtra("taskId", 0));
    }

    /**
     * An invalid phone number disables the code button. After a code is sent, the label counts
     * down in fake time, and at zero the button is enabled again as plain resend. A wrong code
     * gives its toast and keeps the register screen.
     */
    @Test
    public void smsCodeCountsDownSixtySecondsAndIsChecked() throws Exception {
        launch(new Intent(mApp, MainSyncActivity.class));
        clickNotice(3);
        waitForScreen("RegisterFragment");
        type(R.id.editEmail, "wang@example.com");
        type(R.id.editPhone, "12345");
        assertFalse(view(R.id.verificationBtn).isEnabled());
        type(R.id.editPhone, "13900000000");
        click(R.id.verificationBtn);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.verificationBtn).startsWith(mApp.getString(R.string.resend) + " (");
            }
        });
        assertFalse(view(R.id.verificationBtn).isEnabled());
        String shown = text(R.id.verificationBtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Keeps only the digits of the label: if it showed 59 before the 10 s step it should show
        // 49, and then 50 more seconds end the countdown.
        int left = Integer.parseInt(text(R.id.verificationBtn).replaceAll("\\D", ""));
        assertEquals(Integer.parseInt(shown.replaceAll("\\D", "")) - 10, left);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left + 1));
        assertEquals(mApp.getString(R.string.resend), text(R.id.verificationBtn));
        assertTrue(view(R.id.verificationBtn).isEnabled());

        type(R.id.editVerificationCode, "000000");
        click(R.id.verificationBtn);
        waitForToast(R.string.erroVerificationCode);
        assertEquals("RegisterFragment", top().getLocalTag());
    }

    /**
     * Under a Chinese locale the country list is sorted by pinyin, and its first entry opens a
     * section header. A touch at 13.5/27 of the letter bar's height, the middle of the 14th of 27
     * equal rows, should scroll to the entry checked next. Searching by pinyin initials, by full
     * upper-case pinyin or by a character finds one entry each. Picking it sets that country and
     * its code for sign-in.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void chooseCountrySortsByPinyinSearchesAndSignsInWithItsCode() throws Exception {
        mServer.addUser("+1 5550100", EMAIL, "secret1", "1");
        signIn("", "secret1");
        click(R.id.country_layout);
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        ChooseCountryActivity chooser = Robolectric.buildActivity(ChooseCountryActivity.class, pick)
                .setup().get();
        ListView all = chooser.findViewById(R.id.section_list_view);
        SectionListItem first = (SectionListItem) all.getAdapter().getItem(0);
        assertEquals("澳大利亚", first.mCountryName);
        assertTrue(first.mIsNeedShowHeader);
        View letters = chooser.findViewById(R.id.letter_bar);
        letters.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
                android.view.MotionEvent.ACTION_DOWN, 1, letters.getHeight() * 13.5f / 27, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("马来西亚", ((SectionListItem) all.getAdapter().getItem(
                all.getFirstVisiblePosition())).mCountryName);

        // Runs AsyncTasks inline on the calling thread, so search results are ready after one
        // looper idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ListView found = chooser.findViewById(R.id.listview);
        for (String key : new String[] {"mg", "MEIGUO", "美"}) {
            ((TextView) chooser.findViewById(R.id.search_key)).setText(key);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, found.getAdapter().getCount());
        }
        found.performItemClick(null, 0, 0);
        assertTrue(chooser.isFinishing());
        // The chooser's result is delivered by hand as a successful result (code 1) for the same
        // request intent.
        shadowOf(mActivity).receiveResult(pick, 1, shadowOf(chooser).getResultIntent());
        assertEquals("美国", text(R.id.txt_country));

        type(R.id.account_name, "5550100");
        // The picked country changes the shown code, and the phone number is sent under it.
        assertEquals("+1 ", text(R.id.login_phone_state_code));
        click(R.id.loginButton);
        waitForScreen("SettingFragment");
    }

    /**
     * A user with no e-mail is sent to the account-info screen, and no device account exists yet.
     * An e-mail entered there is confirmed by an SMS code sent to the phone. Done then stores the
     * e-mail on the server and adds the account named by it.
     */
    @Test
    public void signInWithoutAnEmailAddsOneFirst() throws Exception {
        String uid = mServer.addUser(PHONE, null, "secret1", "1");
        signIn(PHONE, "secret1");
        waitForScreen("SettingAccountInfoFragment");
        assertEquals(0, mAccounts.getAccountsByType(TYPE).length);
        assertEquals(mApp.getString(R.string.setemailfooter, PHONE), text(R.id.modify_footer));
        type(R.id.input_new_info, "li@example.com");
        click(R.id.confirm_modify_nextstep);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.lastSms(PHONE) != null;
            }
        });
        type(R.id.confirm_new_info, mServer.lastSms(PHONE));
        assertEquals(mApp.getString(R.string.done), text(R.id.confirm_modify_nextstep));
        click(R.id.confirm_modify_nextstep);
        waitForScreen("SettingFragment");
        assertEquals(EMAIL, mServer.emailOf(uid));
        assertEquals(EMAIL, mAccounts.getAccountsByType(TYPE)[0].name);
    }

    /**
     * Stored state for task 3 is a note count of 5 and one log entry a second old; this user gets
     * the sync prompt after sign-in. Declining shows note sync off and Wi-Fi-only on, along with
     * the count and the last-sync time. Turning note sync on without agreement asks again. A run
     * of task 3 shows the row's progress bar and hides it when done.
     */
    @Test
    public void syncSettingsShowTheSwitchesTheLastSyncAndItsProgress() throws Exception {
        String uid = mServer.addUser(PHONE, EMAIL, "secret1", "0");
        CommonUtil.saveCountToSharedPreference(mApp, 3, "5");
        long time = System.currentTimeMillis() - 1000;
        // This log row for task 3 and this user supplies the last-sync time the summary is
        // expected to show.
        new CommonDBHelper(mApp).insertLog(3, "OK", "1", time, uid);
        signIn(PHONE, "secret1");
        waitForScreen("UserPromptFragment");
        click(R.id.disableCloudService);
        waitForScreen("SettingFragment");
        SettingItemSwitch notes = view(R.id.commonSyncSwitchView);
        SettingItemSwitch wifi = view(R.id.commonSyncWithWifi);
        assertFalse(notes.isChecked());
        assertTrue(wifi.isChecked());
        assertEquals("5 notes", ((TextView) notes.findViewById(R.id.item_count)).getText().toString());
        assertEquals(CommonUtil.getSettingDisplayTime(mApp, time),
                ((TextView) notes.findViewById(R.id.item_summary)).getText().toString());

        wifi.setChecked(false);
        // Key 8 holds the agreement flag, which is still unset at this point.
        assertFalse(CommonUtil.getAgreeFromSharedPreference(mApp, 8));
        // Not agreed yet: turning note sync on asks first.
        notes.setChecked(true);
        waitForScreen("UserPromptFragment");
        click(R.id.enableCloudService);
        waitForScreen("SettingFragment");
        // The settings screen is built again after the prompt, so the switch is looked up once
        // more.
        notes = view(R.id.commonSyncSwitchView);
        assertTrue(notes.isChecked());

        ThreadExecutorManager.getInstance().executeTask(CloudSyncTaskFactory.getTask(mApp, 3));
        final View progress = notes.findViewById(R.id.sync_progress_bar);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getVisibility() == View.VISIBLE;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    /** Taps sign out on the settings screen and confirms its dialog. */
    private void signOutAndConfirm() throws Exception {
        // The sign-out button shows dialog id 3.
        click(R.id.exitLogin);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, (int) shadowOf(mActivity).getLastShownDialogId());
        // The platform builds the dialog through onCreateDialog(int, Bundle); Robolectric's
        // showDialog asks only onCreateDialog(int), so the host's part is done here.
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
        create.setAccessible(true);
        // A null Bundle stands for no arguments.
        AlertDialog dialog = (AlertDialog) create.invoke(mActivity, 3, null);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen("LoginOrRegisterFragment");
    }

    /**
     * Signing out removes the device account and makes the server reject its ticket.
     */
    @Test
    public void signOutDeletesTheTicketAndRemovesTheAccount() throws Exception {
        String uid = mServer.addUser(PHONE, EMAIL, "secret1", "1");
        String ticket = addSignedInAccount(uid);
        launch(new Intent(mApp, MainSyncActivity.class));
        assertEquals("SettingFragment", top().getLocalTag());
        signOutAndConfirm();
        assertEquals(0, mAccounts.getAccountsByType(TYPE).length);
        assertFalse(mServer.isTicketValid(ticket));
    }

    /**
     * With the ticket lifetime at 0, the next request renews the ticket. The new ticket must reach
     * both the account's user data and the manager singleton. With a final true argument the
     * result is read right after the call, while calls with false wait on the listener's latch.
     */
    @Test
    public void setTicketReplacesTheTicket() throws Exception {
        String uid = mServer.addUser(PHONE, EMAIL, "secret1", "1");
        String ticket = addSignedInAccount(uid);
        mServer.setTicketLifetime(0);
        CommonHttpUtils.get("https://api-account.example/v2/w/", new Listener(), ticket, null, true);
        String renewed = mServer.ticketOf(uid);
        assertNotEquals(ticket, renewed);
        assertEquals(renewed, mAccounts.getUserData(mAccounts.getAccountsByType(TYPE)[0],
                SmartisanAccount.KEY_TICKET));
        assertEquals(renewed, SmartisanAccountManager.getInstance(mApp).getAccount().getTicket());
    }

    /**
     * A request with an unknown ticket gives error 1602 in the result and removes the account. A
     * 401001 error with a valid ticket also signs out.
     */
    @Test
    public void ticketErrorsAndClientErrorsSignTheAccountOut() throws Exception {
        String uid = mServer.addUser(PHONE, EMAIL, "secret1", "1");
        String ticket = addSignedInAccount(uid);
        Listener listener = new Listener();
        CommonHttpUtils.get("https://api-account.example/v2/w/", listener, "stale", null, false);
        assertTrue(listener.mDone.await(10, TimeUnit.SECONDS));
        assertTrue(listener.mResult.contains("1602"));
        waitForAccount(false);

        addSignedInAccount(uid);
        listener = new Listener();
        CommonHttpUtils.get("https://api-account.example/v2/nothing/", listener, ticket, null, true);
        assertEquals(401001, listener.mCode);
        waitForAccount(false);
    }

    @Test
    public void aPlainBadRequestOffTheMainThreadKeepsTheAccount() throws Exception {
        String ticket = addSignedInAccount(mServer.addUser(PHONE, EMAIL, "secret1", "1"));
        // This server answers every request with 400 and errno 1, which is not a ticket error.
        CloudHttpServer refusing = new CloudHttpServer() {
            @Override
            protected Response handle(Request request) throws Exception {
                return Response.json(400, new JSONObject().put("errno", 1));
            }
        };
        // setUp carries the host back to the account server for the next test
        CloudRoutes.carry(refusing.start(), "api-account.vendor.example");
        try {
            Listener listener = new Listener();
            CommonHttpUtils.get("https://api-account.vendor.example/v2/w/", listener, ticket, null, false);
            assertTrue(listener.mDone.await(10, TimeUnit.SECONDS));
            assertEquals(400, listener.mCode);
            // a sign-out would run on its own thread: give it the time it takes
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, mAccounts.getAccountsByType(TYPE).length);
        } finally {
            // Stopped in finally so its port is freed even when an assertion fails.
            refusing.stop();
        }
    }

    /**
     * A sign-out after a renewal must delete the renewed ticket, not the first one.
     */
    @Test
    public void signOutAfterATicketRenewalDeletesTheRenewedTicket() throws Exception {
        String uid = mServer.addUser(PHONE, EMAIL, "secret1", "1");
        String ticket = addSignedInAccount(uid);
        launch(new Intent(mApp, MainSyncActivity.class));
        assertEquals("SettingFragment", top().getLocalTag());
        mServer.setTicketLifetime(0);
        CommonHttpUtils.get("https://api-account.example/v2/w/", new Listener(), ticket, null, true);
        // The long lifetime keeps the renewed ticket from being renewed again before sign-out.
        mServer.setTicketLifetime(Long.MAX_VALUE);
        String renewed = mServer.ticketOf(uid);
        assertNotEquals(ticket, renewed);
        signOutAndConfirm();
        assertFalse(mServer.isTicketValid(renewed));
    }

    /**
     * Stopping the server makes the code check fail with a network error. Then the e-mail error
     * stays hidden and focus returns to the code field.
     */
    @Test
    public void aNetworkErrorOnTheSmsCodeCheckReturnsToTheCode() throws Exception {
        registerUpToTheSmsCode();
        mServer.stop();
        click(R.id.verificationBtn);
        waitForToast(R.string.networkConnectError);
        assertEquals(View.GONE, view(R.id.edit_email_error).getVisibility());
        assertTrue(view(R.id.editVerificationCode).hasFocus());
    }

    /**
     * On both the sign-in and register screens, a country chooser that closes on a configuration
     * change gives no pick. Its result is passed back and the country label keeps its default.
     */
    @Test
    public void aCancelledCountryPickLeavesSignInAndRegisterAsTheyWere() throws Exception {
        launch(new Intent(mApp, MainSyncActivity.class));
        for (int button : new int[] {2, 3}) {
            clickNotice(button);
            waitForScreen(button == 2 ? "LoginFragment" : "RegisterFragment");
            click(R.id.country_layout);
            Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
            // the picker closes on a configuration change without a result
            ChooseCountryActivity chooser = Robolectric.buildActivity(ChooseCountryActivity.class, pick)
                    .setup().get();
            mApp.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(chooser.isFinishing());
            shadowOf(mActivity).receiveResult(pick, shadowOf(chooser).getResultCode(),
                    shadowOf(chooser).getResultIntent());
            assertEquals(mApp.getString(R.string.countryName), text(R.id.txt_country));
            mActivity.onBackPressed();
            waitForScreen("LoginOrRegisterFragment");
        }
    }

    /**
     * Under xhdpi the title width equals the dimension converted to pixels, so a dp value is
     * applied at the 2x density.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void theWifiRowsTitleIsCutAtItsWidthInDp() throws Exception {
        addSignedInAccount(mServer.addUser(PHONE, EMAIL, "secret1", "1"));
        launch(new Intent(mApp, MainSyncActivity.class));
        assertEquals("SettingFragment", top().getLocalTag());
        View title = view(R.id.commonSyncWithWifi).findViewById(R.id.item_title);
        assertEquals(mApp.getResources().getDimensionPixelSize(R.dimen.settings_item_title_max_width),
                title.getLayoutParams().width);
    }

    /**
     * The authenticator's addAccount gives an intent that opens the sign-in activity. Signing in
     * through it finishes with RESULT_OK and the e-mail as authAccount, and getAuthToken returns
     * the server ticket. A second addAccount gives no intent and an unsupported-operation error
     * because one account already exists.
     */
    @Test
    public void authenticatorAddsOneAccountThroughTheSignInAndGivesItsTicket() throws Exception {
        String uid = mServer.addUser(PHONE, EMAIL, "secret1", "1");
        SmartisanAccountAuthenticator authenticator = new SmartisanAccountAuthenticator(mApp);
        Intent intent = authenticator.addAccount(null, TYPE, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MainSyncActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        launch(intent);
        clickNotice(2);
        waitForScreen("LoginFragment");
        type(R.id.account_name, PHONE);
        type(R.id.account_password, "secret1");
        click(R.id.loginButton);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(EMAIL, shadowOf(mActivity).getResultIntent().getStringExtra("authAccount"));

        Account account = mAccounts.getAccountsByType(TYPE)[0];
        assertEquals(mServer.ticketOf(uid), authenticator.getAuthToken(null, account, null, null)
                .getString(AccountManager.KEY_AUTHTOKEN));
        Bundle second = authenticator.addAccount(null, TYPE, null, null, null);
        assertNull(second.getParcelable(AccountManager.KEY_INTENT));
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                second.getInt(AccountManager.KEY_ERROR_CODE));
    }

    /**
     * The latch opens on either callback. mCode is set only on error and mResult only on success,
     * so a test reads the field that matches the outcome it expects.
     */
    private static class Listener implements HttpCallBackListener {
        final CountDownLatch mDone = new CountDownLatch(1);
        int mCode;
        String mResult;

        @Override
        public void onStart(String url) {
        }

        @Override
        public void onEnd(String result, HashMap<String, String> headers) {
            mResult = result;
            mDone.countDown();
        }

        @Override
        public void onError(int code, String result) {
            mCode = code;
            mDone.countDown();
        }
    }
}
