/*
 * Shows the stored company's verification state and lets the user attach a certificate image and
 * an identity image and submit them for review. onCreate needs a login and a stored company, binds
 * the views, then loadData fetches the company from /company/get, saves it and hands it to
 * populateAuthenticate, which picks a layout from authenticate_status or from the
 * needGotoReSubmitPage intent extra. fileKeyTypeMap is the shared state: slot 0 holds the
 * certificate's remote key and media type, slot 1 the identity's. It is seeded from the fetched
 * company and replaced slot by slot in onActivityResult. The title's right button either sends
 * both files to /company/authenticate or reopens this screen in resubmit mode.
 */
package com.ll.ui.enterprise;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ll.R;
import com.ll.model.Company;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.media.MediaPickActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.soldavio.cloud.CloudManager;
import com.soldavio.cloud.MediaType;
import com.soldavio.request.BaseListener;
import com.soldavio.request.SimpleRequest;
import com.soldavio.response.CompanyResponse;
import com.soldavio.storage.UserStorage;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class CompanyVerifyActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = CompanyVerifyActivity.class.getSimpleName();

    /**
     * Starts the screen without the resubmit extra, so the layout is chosen by the company's
     * authenticate_status.
     */
    public static void actionVerify(Context context) {
        Intent intent = new Intent(context, CompanyVerifyActivity.class);
        context.startActivity(intent);
    }

    private Company company;
    /**
     * Id used with showDialogSafely and dismissDialogQuietly; onCreateDialog builds the progress
     * dialog only for this id.
     */
    private final static int dialog_prog = 0x00;

    private TextView text1;
    private TextView text2;
    private TextView text3;
    private ImageView warning;

    private ImageView certificate;
    private ImageView identity;

    private TextView uploadCertificate;
    private TextView uploadIdentity;
    private FrameLayout certificateContainer;
    private FrameLayout identityContainer;

    /**
     * Set by populateAuthenticate: true for status "1" and "2". While true, the title button
     * restarts the screen in resubmit mode instead of submitting.
     */
    private boolean needGotoReSubmitPage = false;

    /**
     * Key is the pick request code (0 certificate, 1 identity). Value is the remote key plus a
     * media type name that must match a MediaType constant. Submission needs both keys present.
     */
    protected Map<Integer, Pair<String, String>> fileKeyTypeMap = new HashMap<Integer, Pair<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both guards return before setContentView, so the view fields stay null and loadData is
        // never reached.
        if (!ensureLogin()) {
            return;
        }
        company = UserStorage.get().getCompany();
        if (company == null) {
            return;
        }
        setContentView(R.layout.company_verify_activity);
        ButterKnife.inject(this);
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);
        certificate = (ImageView) findViewById(R.id.certificate);
        identity = (ImageView) findViewById(R.id.identity);
        warning = (ImageView) findViewById(R.id.warning);
        uploadCertificate = (TextView) findViewById(R.id.uploadCertificate);
        uploadIdentity = (TextView) findViewById(R.id.uploadIdentity);

        certificateContainer = (FrameLayout) findViewById(R.id.certificateContainer);
        identityContainer = (FrameLayout) findViewById(R.id.identityContainer);

        // Clicks on the containers reach onClick, but populateAuthenticate turns their
        // clickability off in the read-only states.
        certificateContainer.setOnClickListener(this);
        identityContainer.setOnClickListener(this);

        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so bus delivery happens only while the
        // screen is visible.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void loadData() {
        // Shown before the request is sent; the listener's callbacks dismiss it.
        showDialogSafely(dialog_prog);

        Map<String, String> param = new HashMap<String, String>();
        param.put("company_id", company._id);
        getSpiceManager().execute(
                new SimpleRequest("/company/get", param, CompanyResponse.class),
                new BaseListener<CompanyResponse>(this) {
                    @Override
                    protected void onSuccess(CompanyResponse result) {
                        // A response without a company keeps the stored one and leaves the layout
                        // unpopulated; only a toast is shown.
                        if (result.company != null) {
                            company = result.company;
                            UserStorage userStorage = UserStorage.get();
                            if (userStorage == null) {
                                return;
                            }
                            userStorage.saveCompany(company);
                            // Populated after saving, so the screen and storage hold the same
                            // server copy.
                            populateAuthenticate(company);
                        } else {
                            toast("用户信息不存在");
                        }
                        dismissDialogQuietly(dialog_prog);
                    }

                    @Override
                    public void onFail(String msg) {
                        dismissDialogQuietly(dialog_prog);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        super.onRequestFailure(spiceException);
                        dismissDialogQuietly(dialog_prog);
                    }
                });
    }

    private void populateAuthenticate(Company company) {
        if (company == null) {
            return;
        }

        // The extra is only set by onClick's restart. It forces the editable upload layout
        // whatever the status. This branch does not seed fileKeyTypeMap, so the new instance
        // starts with an empty map and both images must be picked again before submit passes its
        // size check.
        if (getIntent() != null && getIntent().getBooleanExtra("needGotoReSubmitPage", false)) {
            warning.setVisibility(View.GONE);
            text3.setVisibility(View.GONE);
            text1.setText("公司名称：" + company.company_name);
            text2.setText("上传企业营业执照和经办人身份证");
            uploadCertificate.setVisibility(View.VISIBLE);
            uploadIdentity.setVisibility(View.VISIBLE);

            certificateContainer.setClickable(true);
            identityContainer.setClickable(true);

            getTitleController().setTitleRight("提交", this);
            needGotoReSubmitPage = false;
        } else {
            // Status arrives as a string; "0" and any unknown value fall through to the default
            // upload layout.
            switch (company.authenticate_status) {
                // Under review: read-only previews of both stored files, and the title button text
                // is cleared with no listener.
                case "1":
                    warning.setVisibility(View.VISIBLE);
                    text3.setVisibility(View.VISIBLE);
                    text1.setText("企业认证审核中...");
                    text2.setText("审核时间：工作日09:30-18:30");
                    text3.setText("公司名称：" + company.company_name);
                    uploadCertificate.setVisibility(View.GONE);
                    uploadIdentity.setVisibility(View.GONE);

                    certificateContainer.setClickable(false);
                    identityContainer.setClickable(false);

                    ImageLoader.getInstance().displayImage(company.authenticate_file, certificate);
                    ImageLoader.getInstance().displayImage(company.identity_card_file, identity);

                    getTitleController().setTitleRight("", null);
                    needGotoReSubmitPage = true;
                    break;
                // Rejected: shows the server's reason, and the title button routes to the resubmit
                // flow via needGotoReSubmitPage.
                case "2":
                    warning.setVisibility(View.VISIBLE);
                    text3.setVisibility(View.VISIBLE);
                    text1.setText("企业审核未通过");
                    text2.setText("原因：" + company.authenticate_reason);
                    text3.setText("公司名称：" + company.company_name);
                    uploadCertificate.setVisibility(View.GONE);
                    uploadIdentity.setVisibility(View.GONE);

                    certificateContainer.setClickable(false);
                    identityContainer.setClickable(false);

                    ImageLoader.getInstance().displayImage(company.authenticate_file, certificate);
                    ImageLoader.getInstance().displayImage(company.identity_card_file, identity);

                    getTitleController().setTitleRight("重新提交", this);
                    needGotoReSubmitPage = true;
                    break;
                // Approved: read-only previews and no title action.
                case "3":
                    warning.setVisibility(View.GONE);
                    text3.setVisibility(View.GONE);
                    text1.setText("企业审核通过");
                    text2.setText("公司名称：" + company.company_name);
                    uploadCertificate.setVisibility(View.GONE);
                    uploadIdentity.setVisibility(View.GONE);

                    certificateContainer.setClickable(false);
                    identityContainer.setClickable(false);

                    ImageLoader.getInstance().displayImage(company.authenticate_file, certificate);
                    ImageLoader.getInstance().displayImage(company.identity_card_file, identity);

                    getTitleController().setTitleRight("", null);
                    needGotoReSubmitPage = false;
                    break;
                // Not yet submitted: containers are clickable, and the title button submits
                // directly.
                case "0":
                default:
                    warning.setVisibility(View.GONE);
                    text3.setVisibility(View.GONE);
                    text1.setText("公司名称：" + company.company_name);
                    text2.setText("上传企业营业执照和经办人身份证");
                    uploadCertificate.setVisibility(View.VISIBLE);
                    uploadIdentity.setVisibility(View.VISIBLE);

                    certificateContainer.setClickable(true);
                    identityContainer.setClickable(true);

                    getTitleController().setTitleRight("提交", this);
                    needGotoReSubmitPage = false;
                    break;
            }

            // Seeds slots from the server's stored keys so a company that already has both files
            // can submit without picking again. An empty or null key leaves its slot absent, which
            // keeps the size below 2 and blocks submission.
            fileKeyTypeMap.clear();
            if (company.authenticate_file != null && !TextUtils.isEmpty(company.authenticate_file)) {
                Pair<String, String> certificatePair = new Pair<String, String>(company.authenticate_file, "image");
                fileKeyTypeMap.put(0, certificatePair);
            }

            if (company.identity_card_file != null && !TextUtils.isEmpty(company.identity_card_file)) {
                Pair<String, String> identityPair = new Pair<String, String>(company.identity_card_file, "image");
                fileKeyTypeMap.put(1, identityPair);
            }
        }
    }

    /**
     * Posts the form to /company/authenticate. On success it saves the returned company and closes
     * the screen; on failure it shows a toast and the screen stays open.
     */
    private void submitForm() {
        // collectData runs before the size check; with fewer than two slots generateFile returns
        // null and the values become empty strings, but no request is sent.
        Map<String, String> param = collectData();

        // Example: only the certificate was picked, so the size is 1, a toast is shown and nothing
        // is sent.
        if (fileKeyTypeMap.size() < 2) {
            toast("请上传认证材料");
        } else {
            String url = "/company/authenticate";

            getSpiceManager().execute(new SimpleRequest(url, param, CompanyResponse.class), new BaseListener<CompanyResponse>(this) {
                @Override
                protected void onSuccess(CompanyResponse result) {

                    if (result != null && result.company != null) {
                        // Saving the returned company lets later reads of UserStorage see the new
                        // status.
                        UserStorage.get().saveCompany(result.company);
                    }

                    finish();
                }

                @Override
                public void onFail(String msg) {
                    super.onFail(msg);
                    toast("提交失败");
                }
            });
        }
    }

    /**
     * Builds the request body. Each file key is turned into a remote URI by generateFile, with
     * null replaced by an empty string. authenticate_type is always "0".
     */
    private Map<String, String> collectData() {
        Map<String, String> param = new HashMap<String, String>();

        String authenticate_file = generateFile(0);
        String identity_card_file = generateFile(1);

        param.put("authenticate_file", authenticate_file == null ? "" : authenticate_file);
        param.put("identity_card_file", identity_card_file == null ? "" : identity_card_file);
        param.put("authenticate_type", "0");
        param.put("company_id", company._id);

        return param;
    }

    @Override
    public void onClick(View v) {
        // titleBtnRight is the id of the title button that setTitleRight wires to this listener.
        switch (v.getId()) {
            case R.id.titleBtnRight:
                if (!needGotoReSubmitPage) {
                    submitForm();
                } else {
                    // Reopens this activity with the extra and finishes the current one, so only
                    // the resubmit-mode instance stays on the stack.
                    Intent intent = new Intent(CompanyVerifyActivity.this, CompanyVerifyActivity.class);
                    intent.putExtra("needGotoReSubmitPage", true);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.certificateContainer:
                // The request code passed here comes back in onActivityResult and becomes the
                // fileKeyTypeMap slot.
                MediaPickActivity.actionPickAvatarForResult(getActivity(), 0, false);
                break;
            case R.id.identityContainer:
                MediaPickActivity.actionPickAvatarForResult(getActivity(), 1, false);
                break;
            default:
                break;
        }
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case dialog_prog:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage("正在加载...");
                progDialog.setIndeterminate(true);
                // Cancelling the loading dialog closes the screen, unless the activity is already
                // destroyed.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (!isActivityDestroyed()) {
                            finish();
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the presence of data decides here; resultCode plays no part. The extras "key" and
        // "media_type" become the slot's pair.
        if (data != null) {
            String postfix = data.getStringExtra("key");
            String mediaType = data.getStringExtra("media_type");
            Pair<String, String> pair = new Pair<String, String>(postfix, mediaType);
            if (fileKeyTypeMap.containsKey(requestCode)) {
                fileKeyTypeMap.remove(requestCode);
            }
            fileKeyTypeMap.put(requestCode, pair);
            Log.d(TAG, "fileKeyTypeMap size: " + fileKeyTypeMap.size());

            toast("上传成功");
            // Redraws the preview for the slot that was just filled.
            update(requestCode, pair);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns null unless both slots are filled. It then converts the slot's key and type name
     * through MediaType.valueOf, which, like any Java enum valueOf, throws
     * IllegalArgumentException for a name that is not a constant.
     */
    public String generateFile(int requestCode) {
        if (fileKeyTypeMap == null || fileKeyTypeMap.size() < 2) {
            return null;
        }

        Pair<String, String> pair = fileKeyTypeMap.get(requestCode);
        return CloudManager.generateRemoteUri(pair.first, MediaType.valueOf(pair.second));
    }

    /**
     * Request code 0 updates the certificate preview; any other code updates the identity preview.
     * The URL comes from the remote URI and the target ImageView.
     */
    private void update(int requestCode, Pair<String, String> pair) {
        String remoteKey = pair.first;
        String mediaType = pair.second;

        if (requestCode == 0) {
            String url = CloudManager.makePreviewUrl(
                    CloudManager.generateRemoteUri(remoteKey, MediaType.valueOf(mediaType)),
                    certificate);
            ImageLoader.getInstance().displayImage(url, certificate);
        } else {
            String url = CloudManager.makePreviewUrl(
                    CloudManager.generateRemoteUri(remoteKey, MediaType.valueOf(mediaType)),
                    identity);
            ImageLoader.getInstance().displayImage(url, identity);
        }
    }
}
