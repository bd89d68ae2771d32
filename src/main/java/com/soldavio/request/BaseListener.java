package com.soldavio.request;

import com.ll.ui.frameworks.ActionBarAware;
import com.ll.ui.frameworks.BaseActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;
import com.octo.android.robospice.request.listener.RequestStatus;
import com.soldavio.response.BaseResponse;
import com.soldavio.widget.TitleController;

/**
 * Splits a reply into onSuccess (status "success") and onFail(errorMsg); a transport or parse
 * failure goes to onRequestFailure. onFinish(response, e) and then onFinish(String) always run
 * last. With an ActionBarAware, the title bar shows progress while the request runs.
 */
public class BaseListener<T extends BaseResponse> implements RequestListener<T>, RequestProgressListener {

	public static final String DEFAULT_FAILURE_MESSAGE = "网络连接失败，请检查网络后重试";

	private final ActionBarAware aware;

	public BaseListener() {
		this(null);
	}

	public BaseListener(ActionBarAware aware) {
		this.aware = aware;
	}

	@Override
	public void onRequestSuccess(T response) {
		String result = null;
		if (response != null && response.isSuccess()) {
			onSuccess(response);
		} else {
			result = response == null ? null : response.errorMsg;
			onFail(result);
		}
		setProgress(100);
		onFinish(response, null);
		onFinish(result);
	}

	@Override
	public void onRequestFailure(SpiceException e) {
		toast(DEFAULT_FAILURE_MESSAGE);
		setProgress(100);
		onFinish(null, e);
		onFinish(e == null ? DEFAULT_FAILURE_MESSAGE : e.getMessage());
	}

	@Override
	public void onRequestProgressUpdate(RequestProgress progress) {
		if (progress != null && progress.getStatus() != RequestStatus.COMPLETE) {
			setProgress(0);
		}
	}

	protected void onSuccess(T response) {
	}

	public void onFail(String errorMessage) {
		toast(errorMessage);
	}

	/**
	 * Runs after every reply or failure; response is null when e is not.
	 */
	public void onFinish(T response, SpiceException e) {
	}

	/**
	 * Runs last: result is the failure message, null after a successful reply.
	 */
	public void onFinish(String result) {
	}

	/**
	 * Shows a toast from any thread; empty messages are ignored.
	 */
	public void toast(String msg, Object... args) {
		if (msg != null && msg.length() > 0) {
			BaseActivity.toast(msg, args);
		}
	}

	private void setProgress(int progress) {
		if (aware == null) {
			return;
		}
		try {
			TitleController titleController = aware.getTitleController();
			if (titleController != null) {
				titleController.setProgress(progress);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Progress of a running request, for screens that follow it on the EventBus.
	 */
	public static class RequestProgressEvent {
	}
}
