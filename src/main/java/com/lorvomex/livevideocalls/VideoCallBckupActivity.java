/*
 * Runs a call-style screen that streams one randomly picked remote video in a VideoView while the
 * device camera shows a live preview on a SurfaceView. onCreate wires the disconnect, camera-flip
 * and mute buttons and starts the video. The surface callbacks own the camera: surfaceCreated
 * opens it, surfaceChanged applies rotation and restarts preview, and surfaceDestroyed releases
 * it. The camera field and currentCameraId are shared between these callbacks and the flip
 * handler, and stop_camera is the one place that releases the camera and clears the field. The
 * screen closes itself from the disconnect button after a one-second delay, or as soon as the
 * video finishes.
 */
package com.lorvomex.livevideocalls;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorvomex.livevideocalls.base.BaseActivity;
import com.lorvomex.livevideocalls.utils.Utils;

import java.io.IOException;

/**
 * Implements SurfaceHolder.Callback so the camera's open and release follow the preview surface's
 * life rather than the activity's start and stop.
 */
public class VideoCallBckupActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Holder of the local preview surface; set in onCreate and passed to setPreviewDisplay each
     * time the camera is opened or restarted.
     */
    SurfaceHolder surfaceHolder;
    /**
     * The currently open camera, or null when none is held; stop_camera and a failed open both
     * leave it null, and each user checks for that.
     */
    Camera camera;
    LinearLayout connectingLoader;
    TextView loaderTv;
    VideoView vidView;
    /**
     * The player behind vidView, captured in onPrepared; it stays null until the first video is
     * ready, which the mute button depends on.
     */
    MediaPlayer mp;
    /**
     * Starts at the front camera. The flip handler treats the facing constants (0 back, 1 front)
     * directly as camera ids.
     */
    int currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Remote video sources, 37 entries, so any index used to read them must be 0 to 36.
     */
    String[] videoArr = {
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F1.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_1",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F2.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_2",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F3.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_3",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F4.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_4",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F5.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_5",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F6.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_6",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F7.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_7",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F8.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_8",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F9.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_9",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F10.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_10",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F11.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_11",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F12.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_12",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F13.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_13",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F14.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_14",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F15.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_15",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F16.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_16",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F17.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_17",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F18.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_18",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F19.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_19",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F20.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_20",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F21.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_21",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F22.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_22",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F23.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_23",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F24.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_24",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F25.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_25",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F26.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_26",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F27.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_27",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F28.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_28",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F29.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_29",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F30.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_30",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F31.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_31",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F32.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_32",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F33.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_33",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F34.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_34",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F35.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_35",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F36.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_36",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/videos%2F37.mp4?alt=media&token=YOUR_DOWNLOAD_TOKEN_37"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videocall);
        vidView = findViewById(R.id.videoview);
        connectingLoader = findViewById(R.id.connectingLoader);
        loaderTv = findViewById(R.id.loaderTv);
        ImageView disconnectImg = findViewById(R.id.disconnectImg);
        ImageView cameraFlipImg = findViewById(R.id.ic_camera_flip);
        ImageView voiceImg = findViewById(R.id.voiceImg);

        // Selected means muted; it starts selected to match the zero volume that onPrepared sets.
        voiceImg.setSelected(true);

        disconnectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscconectingLoader();

                // Teardown waits 1000 ms so the Disconnecting text stays visible; the camera is
                // released before finish so it is freed without waiting for the surface or
                // activity callbacks.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stop_camera();
                        hideLoader();
                        finish();
                    }
                },1000);

            }
        });


        cameraFlipImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only one client can hold a camera, so the current one must be stopped and
                // released before Camera.open on the other id. stop_camera skips this when it
                // could not be opened or was released with the surface.
                stop_camera();

                //swap the id of the camera to be used
                if(currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
                    currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                }
                else {
                    currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                }

                try {
                    camera = Camera.open(currentCameraId);
                } catch (RuntimeException e) {
                    // The other camera is missing or busy, so camera stays null; the next flip
                    // opens the old one again.
                    Log.e("camera exceptionnn", "" + e.getLocalizedMessage());
                    return;
                }

                // The flip opens the new camera directly because the surface itself is unchanged,
                // so surfaceCreated and surfaceChanged do not run; it applies the same fixed 90
                // degree display rotation as the other paths.
                camera.setDisplayOrientation(90);

                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                camera.startPreview();

            }
        });

        voiceImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mp is assigned only in onPrepared; until then the video plays nothing to mute.
                if (mp == null) {
                    return;
                }
                // Example: while selected (muted), a click clears it and sets volume to 1,1; the
                // next click selects it and mutes again.
                voiceImg.setSelected(!voiceImg.isSelected());

                if(voiceImg.isSelected()){
                    mp.setVolume(0f, 0f);
                }else{
                    mp.setVolume(1f, 1f);
                }
            }
        });


        SurfaceView surfaceView = findViewById(R.id.local_video_view_container);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        // Called after the surface callback is registered; video playback and the camera preview
        // start independently of each other.
        getGirlVideo();

    }


    private void getGirlVideo() {

        // The index comes from Utils.getRandomNu(35, 0); whatever that returns must fall within
        // the array bounds, 0 to 36.
        vidView.setVideoURI(Uri.parse(videoArr[Utils.getRandomNu(35, 0)]));

        // Start is requested before preparation completes; the loader shows Connecting until
        // onPrepared hides it.
        vidView.start();

        showConnectingLoader();

        vidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Mutes on each prepare so audio starts off, keeping the player in step with the
                // selected mute button.
                mp = mediaPlayer;
                mp.setVolume(0f, 0f);
                hideLoader();
            }
        });

        vidView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The end of the video ends the screen the same way the disconnect button does,
                // but without its delay or Disconnecting text.
                stop_camera();
                hideLoader();
                finish();
            }
        });
    }


    private void showConnectingLoader() {
        connectingLoader.setVisibility(View.VISIBLE);
        loaderTv.setText("Connecting ...");
    }

    private void showDiscconectingLoader() {
        connectingLoader.setVisibility(View.VISIBLE);
        loaderTv.setText("Disconnecting ...");
    }

    private void hideLoader() {
        connectingLoader.setVisibility(View.GONE);
    }

    /**
     * Opens the camera at currentCameraId. If the open fails, camera stays null and the surface
     * callbacks skip their work. If attaching or starting the preview fails, the error is logged
     * and camera stays assigned, so stop_camera still releases it later.
     */
    private void start_camera() {
        //open

        try {
            camera = Camera.open(currentCameraId);
            camera.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            Log.e("camera exceptionnn", "" + e.getLocalizedMessage());
            return;
        }

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("exceptionnn", "" + e.getLocalizedMessage());
            return;
        }

    }

    /**
     * Re-attaches the open camera to the current surface and restarts the preview. It does nothing
     * without a surface or an open camera, and it never changes the camera id or parameters.
     */
    public void resetCamera() {
        if (surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        if (camera != null) {

            // stop preview before making changes
            camera.stopPreview();
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // start preview with new settings
            camera.startPreview();

        }
    }

    /**
     * The single release path; the null check lets flip, disconnect, completion, surfaceDestroyed
     * and onDestroy call it in any order, with only the first call after an open doing work.
     */
    private void stop_camera() {

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {



        // Opening here rather than in onCreate means the surface exists before setPreviewDisplay;
        // when the surface is recreated, the camera reopens at the last flipped id.
        start_camera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // camera could not be opened in start_camera
        if (camera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Reads sensor info for the front camera (id 1), whatever currentCameraId holds.
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Example: sensor orientation 270 with the display at 90 gives (270 - 90 + 360) % 360 =
        // 180. The added 360 keeps the result non-negative because Java's % keeps the sign of a
        // negative left side, so 90 - 270 = -180 becomes 180.
        int result = (info.orientation - degrees + 360) % 360;
        Camera.Parameters p = camera.getParameters();
        // setRotation sets the rotation recorded for captured pictures; the on-screen preview is
        // still fixed at 90 degrees by setDisplayOrientation below.
        p.setRotation(result);
        camera.setParameters(p);
        camera.setDisplayOrientation(90);

        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Preview is started again after the parameter change; start_camera already started it
        // when the surface was created.
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera must stop drawing into the surface before the surface goes away; releasing it
        // here also frees it while the screen is hidden.
        stop_camera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits where the surface callbacks did not release the camera; after
        // surfaceDestroyed has run, this call does nothing.
        stop_camera();
    }
}
