package com.zenlevex.otp.activity.add;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.entity.Constant;

/**
 * 二维码扫描: decodes camera preview frames until a QR code is read, then returns its text as the
 * String extra "scanner" with RESULT_OK. A code that is found but cannot be decoded returns the
 * extra "mark" = Constant.FLAG_ERROR instead.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private static final int CAMERA_REQUEST = 1;
	private final QRCodeReader reader = new QRCodeReader();
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			finish();
		}
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewCallback(this);
			camera.startPreview();
			if (holder != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			Log.e("CaptureActivity", "camera not opened", e);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Intent intent = new Intent();
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			intent.putExtra("scanner", result.getText());
		} catch (NotFoundException e) {
			return; // no code in this frame: keep scanning
		} catch (ChecksumException | FormatException e) {
			intent.putExtra("mark", Constant.FLAG_ERROR);
		}
		camera.setPreviewCallback(null);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			Log.e("CaptureActivity", "preview display not set", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
	}
}
