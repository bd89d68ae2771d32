/*
 * Covers personal sign-up by SMS code. A number that already has an account is offered a direct
 * login. A new number goes through a two-step profile wizard whose results travel back to the
 * sign-up screen. The checks on codes, the agreement and cancelling are tested as well. signUp
 * reaches the sign-up screen from the login screen, fetchCode requests a code and types the one
 * that was sent, awaitStart waits for screens the click does not start at once, and chooseTitle
 * feeds the title chooser the answer of its web page. The wizard's data is checked against the
 * server's copy through serverUser.
 */
package com.ll.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;

import com.ll.R;
import com.ll.ui.AgreementActivity;
import com.ll.ui.LoginActivity;
import com.ll.ui.ResumeWizardAddActivity;
import com.ll.ui.ResumeWizardUpdateActivity;
import com.ll.ui.SignUpActivity;
import com.ll.ui.tab.TabActivity;
import com.ll.ui.tab.setting.profile.ChooseExpectLocationActivity;
import com.ll.ui.tab.setting.profile.ChooseExpectWorkActivity;
import com.ll.ui.tab.setting.profile.ChooseTitleWebActivity;
import com.ll.ui.tab.setting.profile.OnUploadSuccessEvent;
import com.soldavio.model.User;
import com.soldavio.storage.UserStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A4 sign up with the SMS code, A5 and A6 the wizard, and the sign-up rules. */
public class SignUpTest extends AccountTestCase {

    /** The sign-up screen as the login screen opens it, with a number typed in. */
    private SignUpActivity signUp(String mobile) {
        startTab();
        LoginActivity login = loginFromMeTab();
        click(login, R.id.imageButtonSignUp);
        // Opening sign-up finishes the login screen.
        assertTrue(login.isFinishing());
        SignUpActivity signUp = follow(login, SignUpActivity.class);
        assertEquals("个人注册", text(signUp, R.id.titleText));
        type(signUp, R.id.editTextUsername, mobile);
        return signUp;
    }

    private static void fetchCode(SignUpActivity signUp) throws Exception {
        // Earlier toasts are cleared first, so the wait below looks at what this click shows.
        ShadowToast.reset();
        click(signUp, R.id.textViewFetchCaptcha);
        waitForToast("验证码已发送到您的手机上");
        type(signUp, R.id.editTextCaptcha, smsCode(signUp));
    }

    private static <T extends Activity> T awaitStart(final Activity from, Class<T> expected) throws Exception {
        // Polls until the screen has started something; peekNextStartedActivity leaves the intent
        // in place so that follow can still take it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return follow(from, expected);
    }

    /** The title chooser's page answers with one title. */
    private static void chooseTitle(ChooseExpectWorkActivity works, String id, String name) {
        click(works, R.id.textViewAdd);
        // Takes the intent for the web page the add button opens.
        Intent page = shadowOf(works).getNextStartedActivity();
        assertEquals(ChooseTitleWebActivity.class.getName(), page.getComponent().getClassName());
        // A JSON array holding one title with the given id and name, an empty short name and a
        // fixed parent id.
        String json = "[{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"short_name\":\"\",\"parent_id\":\"0101\"}]";
        // Hands the page's RESULT_OK back with the JSON under "result"; each call adds one title,
        // so two calls give two.
        shadowOf(works).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("result", json));
    }

    @Test
    public void knownNumberLogsInByCode() throws Exception {
        String mobile = newMobile();
        // The number is registered without a password, so signing up again hits the
        // already-registered branch.
        register(mobile, null);
        SignUpActivity signUp = signUp(mobile);
        fetchCode(signUp);
        click(signUp, R.id.imageButtonSignUp);
        // For a known number, sign-up asks whether to log in directly instead of creating an
        // account.
        waitForDialog("手机号已经注册，是否直接登录？");
        answer("手机号已经注册，是否直接登录？", AlertDialog.BUTTON_POSITIVE);
        waitForToast("登录成功");
        assertTrue(signUp.isFinishing());
        assertEquals(mobile, UserStorage.get().loadUser().mobile);

        // SLIPS A4: the covered work tab gets the login once it is back
        assertNotNull(EventBus.getDefault().getStickyEvent(LoginActivity.LoginEvent.class));
        // Bringing the tab host back consumes the sticky login event, so none is left afterwards.
        tabHost.start().resume();
        assertNull(EventBus.getDefault().getStickyEvent(LoginActivity.LoginEvent.class));
    }

    @Test
    public void newNumberCreatesTheAccountThroughBothWizardSteps() throws Exception {
        String mobile = newMobile();
        SignUpActivity signUp = signUp(mobile);
        fetchCode(signUp);
        click(signUp, R.id.imageButtonSignUp);
        // The wizard's first step is not started at once by the click, so the test polls for it.
        ResumeWizardAddActivity add = awaitStart(signUp, ResumeWizardAddActivity.class);

        // A5: avatar, name, birthday, gender
        click(add, R.id.buttonSubmit);
        // Submitting before an avatar is set is refused.
        assertEquals("请上传头像", ShadowToast.getTextOfLatestToast());
        String key = upload();
        // The sticky upload event carries the key from upload, and the add screen answers it with
        // the avatar toast.
        EventBus.getDefault().postSticky(new OnUploadSuccessEvent("image", key));
        waitForToast("头像上传成功");
        type(add, R.id.editTextName, "李四");
        click(add, R.id.editTextBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May, shown as 1995年05月06日 and stored as
        // 1995-05-06.
        picker.updateDate(1995, 4, 6);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date callback run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1995年05月06日", text(add, R.id.editTextBirthday));
        // One click on the gender image gives the gender "1" checked below.
        click(add, R.id.imageViewGender);
        click(add, R.id.buttonSubmit);
        // The account exists once a user is stored, so the test waits for that.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return UserStorage.get().loadUser() != null;
            }
        });
        // Submitting step 1 starts step 2 and the tab host, while step 1 itself stays open.
        ResumeWizardUpdateActivity update = follow(add, ResumeWizardUpdateActivity.class);
        assertEquals(TabActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        assertFalse(add.isFinishing());
        User created = serverUser(mobile);
        assertEquals("李四", created.fullname);
        assertEquals("1", created.gender);
        assertEquals("1995-05-06", created.birthday);
        // The photo URL ends with the media path of the uploaded key.
        assertTrue(created.photo.endsWith("/media/" + key));

        // A6: degree, salary, two job titles, a location
        click(update, R.id.editTextDiploma);
        // Item 5 shows "本科" and is stored as degree "5".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals("本科", text(update, R.id.editTextDiploma));
        type(update, R.id.editTextSalary, "3000");
        click(update, R.id.editTextExpectPosition);
        ChooseExpectWorkActivity works = follow(update, ChooseExpectWorkActivity.class);
        chooseTitle(works, "010101", "服务员");
        chooseTitle(works, "010102", "收银员");
        // Confirming the chooser finishes it, and its result gives the position field the first
        // title and the count, "服务员等2个".
        click(works, R.id.titleBtnRight);
        waitForFinish(works);
        returnResult(update, works);
        assertEquals("服务员等2个", text(update, R.id.editTextExpectPosition));
        click(update, R.id.editTextExpectLocation);
        ChooseExpectLocationActivity locations = follow(update, ChooseExpectLocationActivity.class);
        // The location chooser opens three nested lists; taking the first item of each gives one
        // location.
        for (int level = 0; level < 3; level++) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        click(locations, R.id.titleBtnRight);
        waitForFinish(locations);
        returnResult(update, locations);
        click(update, R.id.buttonSubmit);
        waitForFinish(update);

        // SLIPS A1/A2: step 2's RESULT_OK reaches the sign-up screen through step 1
        returnResult(add, update);
        // Step 1 finishes once step 2's result reaches it, and its own result then logs the new
        // account in.
        assertTrue(add.isFinishing());
        returnResult(signUp, add);
        waitForToast("登录成功");
        assertTrue(signUp.isFinishing());
        assertEquals(mobile, UserStorage.get().loadUser().mobile);
        User done = serverUser(mobile);
        assertEquals("5", done.degree);
        assertEquals("3000", done.salary);
        assertEquals(2, done.expected_works.length);
        assertEquals(1, done.expected_locations.length);
    }

    @Test
    public void codeChecksAndCancelledWizard() throws Exception {
        String mobile = newMobile();
        // An empty number, so the code request below is refused.
        SignUpActivity signUp = signUp("");
        click(signUp, R.id.textAgreement); // P14: the service agreement
        // The agreement screen shows some text.
        assertTrue(texts(follow(signUp, AgreementActivity.class).getWindow().getDecorView()).length() > 0);
        click(signUp, R.id.textViewFetchCaptcha);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.editTextUsername, mobile);
        click(signUp, R.id.imageButtonSignUp);
        // Signing up before a code is fetched is refused.
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());

        fetchCode(signUp);
        click(signUp, R.id.textViewFetchCaptcha);
        // A second fetch while the countdown runs is refused, with the seconds left in the
        // message.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("请在\\d+秒后重试"));
        String code = smsCode(signUp);
        // A wrong code is typed that always differs from the real one: if the sent code is 000000
        // the test types 111111, otherwise 000000.
        type(signUp, R.id.editTextCaptcha, code.equals("000000") ? "111111" : "000000");
        click(signUp, R.id.imageButtonSignUp);
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());

        type(signUp, R.id.editTextCaptcha, code);
        click(signUp, R.id.imageButtonSignUp);
        ResumeWizardAddActivity add = awaitStart(signUp, ResumeWizardAddActivity.class);
        // Backing out of the wizard cancels the sign-up: a toast says so, and no account is stored
        // or created on the server.
        add.onBackPressed();
        returnResult(signUp, add);
        assertEquals("取消了手机验证，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(UserStorage.get().loadUser());
        assertNull(serverUser(mobile));

        // another number drops the code sent to the first
        type(signUp, R.id.editTextUsername, newMobile());
        type(signUp, R.id.editTextCaptcha, code);
        click(signUp, R.id.imageButtonSignUp);
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
    }
}
