/*
 * Handles one photo task from PhotoStorage, chosen by the "id" intent extra: it takes the photo
 * with the system camera, shows the result and lets the user retake or send it. onResume reloads
 * the task each time through init, which shows a valid photo, starts the camera for a task that is
 * not executing, or waits while one is. The camera is started with the task id as request code, so
 * onActivityResult finds the same task and marks it waiting to send, or sets it back to waiting
 * execution. Candidate mode swaps the send button for an OK button.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Photo.PhotoTask;
import ru.zenrenix.www.ui.delegates.ToolbarDelegate;
import ru.zenrenix.www.utils.Logger;

public class PhotoDialogAct extends CommonAct implements View.OnClickListener {

	private static final int REQUEST_PERMISSION = 102;
	/**
	 * Reassigned on every lookup; it is null when the id matches no task, and the screen then
	 * finishes.
	 */
	private PhotoTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_dialog);

		new ToolbarDelegate(this, R.id.centered_toolbar)
				.setTitle(R.string.menu_photo_inspection);

		findViewById(R.id.btn_remake).setOnClickListener(this);
		setViewVisibility(R.id.btn_send, !isCandidatePhoto());
		findViewById(R.id.btn_send).setOnClickListener(this);

		setViewVisibility(R.id.btn_ok, isCandidatePhoto());
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	/**
	 * True only when candidate authorisation is on and Candidate has taxi photo views.
	 */
	private boolean isCandidatePhoto() {
		return Preferences.showDriverCandidateAuth()
				&& Candidate.INSTANCE.getTaxiPhotoViews() != null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled shot or an unknown request code resets a found task and closes the screen;
		// the init that follows sees isFinishing and does not reopen the camera.
		if (findAndLoadTaskById(requestCode) && resultCode == RESULT_OK) {
			task.setWaitingSend(this);
			showTaskResult();
		} else {
			if (task != null)
				task.setWaitingExecution();
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_remake:
				remake();
				break;
			case R.id.btn_send:
				// Send queues the task and asks PhotoStorage to check for tasks to send now; OK in
				// candidate mode only queues it.
				task.setNeedSend();
				PhotoStorage.getInstance().checkNeedSendTask();
				finish();
				break;
			case R.id.btn_ok:
				task.setNeedSend();
				finish();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both permissions must be granted, in the order they were requested; any refusal closes
		// the screen.
		if (requestCode == REQUEST_PERMISSION && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			remake();
		} else {
			finish();
		}
	}

	private void init() {
		// Without an "id" extra the lookup uses 0.
		if (findAndLoadTaskById(getIntent().getIntExtra("id", 0)) && !isFinishing()) {
			if (task.isValid()) {
				showTaskResult();
			} else if (!task.isExecution()) {
				remake();
			}
		} else {
			finish();
		}
	}

	private boolean findAndLoadTaskById(int id) {
		task = PhotoStorage.getInstance().getTaskByID(id);
		return task != null;
	}

	private void remake() {
		try {
			String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
			if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					== PackageManager.PERMISSION_GRANTED)
					&& (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED)) {
				task.setExecution();
				// The call goes through reflection; if it fails, the exception is only printed and
				// the camera is started anyway.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Lets the file:// output URI be handed to the camera app
					try {
						Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
						m.invoke(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, task.getUri());
				startActivityForResult(camera, task.getId());
			} else {
				// Without both permissions a request is made, and remake runs again from
				// onRequestPermissionsResult once both are granted.
				ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
			}
		} catch (ActivityNotFoundException e) {
			Logger.error(e);
		}
	}

	private void showTaskResult() {
		setTextInTextView(R.id.tv_title, task.getName());
		// The send button is hidden while the task awaits confirmation, and also in candidate
		// mode.
		setViewVisibility(R.id.btn_send, !task.isWaitingConfirm() && !isCandidatePhoto());

		ImageView iv_photo = findViewById(R.id.iv_photo);
		if (iv_photo != null && task.isValid()) {
			iv_photo.setImageBitmap(task.getPreviewPhoto(this));
		}
	}

	public static boolean show(Context context, int id) {
		try {
			Intent act = new Intent(context, PhotoDialogAct.class);
			act.putExtra("id", id);
			context.startActivity(act);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
