/*
 * Robolectric tests that launch VideoCallBckupActivity from the launcher intent and drive it by
 * hand. Each test registers two cameras, starts the activity, and grabs the fake holder of its
 * local preview surface. Tests then fire the surface callbacks, the video view's prepared and
 * completion listeners, and button clicks themselves. They check the camera, the video volume, the
 * loader and whether the activity finishes. They also read the activity's fields camera,
 * surfaceHolder and videoArr and call resetCamera directly.
 */
package com.lorvomex.livevideocalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoCallBckupActivityTest {
    /**
     * Kept so a test can drive the later lifecycle steps, pause, stop and destroy.
     */
    ActivityController<VideoCallBckupActivity> controller;
    /**
     * Reassigned on each relaunch in the first test; the view helpers always read whichever
     * activity this holds.
     */
    VideoCallBckupActivity activity;
    /**
     * Holder of the local preview SurfaceView; the activity's callbacks are registered on it, and
     * the camera is expected to preview onto it.
     */
    ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void launch() {
        // The phone's two cameras: 0 the back one, 1 the front one.
        for (int id = 0; id < 2; id++) {
            // Registered before the activity starts, so whatever it looks up at launch already
            // sees both ids.
            ShadowCamera.addCameraInfo(id, new Camera.CameraInfo());
        }
        controller = startFromLauncher();
        activity = controller.get();
        holder = shadowOf((SurfaceView) activity.findViewById(R.id.local_video_view_container))
                .getFakeSurfaceHolder();
    }

    /**
     * Resolves the package's launcher intent and asserts it names this activity, then runs setup,
     * which creates, starts and resumes it.
     */
    ActivityController<VideoCallBckupActivity> startFromLauncher() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorvomex.livevideocalls");
        assertEquals(VideoCallBckupActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoCallBckupActivity.class, intent).setup();
    }

    ShadowVideoView video() {
        return shadowOf((VideoView) activity.findViewById(R.id.videoview));
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The volume is set to 1 first, so a later reading of 0 can only come from the activity's
     * listener.
     */
    MediaPlayer prepared() {
        MediaPlayer mp = new MediaPlayer();
        mp.setVolume(1f, 1f);
        video().getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /**
     * The fake holder never creates a surface itself, so tests stand in for the system and call
     * each registered callback.
     */
    void surfaceCreated() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    void surfaceDestroyed() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /**
     * Fullscreen and no title come from hideStatusBar; a selected voice button stands for a muted
     * call.
     */
    @Test
    public void launchShowsCallFullScreenAndStartsARandomVideo() {
        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, view(R.id.connectingLoader).getVisibility());
        assertEquals("Connecting ...", ((TextView) view(R.id.loaderTv)).getText().toString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertTrue(view(R.id.voiceImg).isSelected());

        // Relaunches five times and collects the chosen URIs; each must be an entry of videoArr,
        // and more than one distinct value shows the pick varies.
        Set<String> picked = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            picked.add(video().getVideoURIString());
            assertTrue(Arrays.asList(activity.videoArr).contains(video().getVideoURIString()));
            // The new activity is sampled at the top of the next pass, so the last relaunch goes
            // unchecked.
            activity = startFromLauncher().get();
        }
        assertTrue(picked.size() > 1);
    }

    @Test
    public void preparedVideoPlaysMutedAndHidesLoader() {
        // Volumes read 0 even though prepared set them to 1, so the activity muted the player as
        // soon as it was ready.
        MediaPlayer mp = prepared();
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(mp).getRightVolume(), 0f);
        assertEquals(View.GONE, view(R.id.connectingLoader).getVisibility());
    }

    @Test
    public void voiceClickTogglesMute() {
        View voice = view(R.id.voiceImg);
        // Before the video is prepared there is no player, so a click changes nothing.
        voice.performClick();
        assertTrue(voice.isSelected());
        // From here a click flips the selection and the volume together: deselected means volume
        // 1, selected means 0.
        MediaPlayer mp = prepared();
        voice.performClick();
        assertFalse(voice.isSelected());
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
        voice.performClick();
        assertTrue(voice.isSelected());
        assertEquals(0f, shadowOf(mp).getRightVolume(), 0f);
    }

    @Test
    public void cameraPreviewFollowsTheSurface() {
        // The rotation is set before the surface exists so the camera opened in surfaceCreated
        // picks it up.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        surfaceCreated();
        Camera camera = activity.camera;
        // Id 1, the front camera, is the one opened first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        holder.emitSurfaceChanged(0, 480, 640);
        // Robolectric's camera reports the display orientation, 90, as its own: (90 - 270 + 360) % 360.
        assertEquals(180, shadowOf(camera.getParameters()).getRotation());

        // resetCamera is given a holder that returns a real Surface backed by a SurfaceTexture,
        // and must restart the preview that was just stopped.
        camera.stopPreview();
        activity.surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };
        activity.resetCamera();
        assertTrue(shadowOf(camera).isPreviewing());

        // Tearing down the surface must release the camera and clear the field.
        surfaceDestroyed();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.camera);
    }

    @Test
    public void surfaceChangedWithoutCameraDoesNothing() {
        // A size change with no surface created yet, so with no camera open, must neither throw
        // nor open one.
        holder.emitSurfaceChanged(0, 480, 640);
        assertNull(activity.camera);
    }

    @Test
    public void flipSwitchesBetweenFrontAndBackCamera() {
        surfaceCreated();
        Camera front = activity.camera;
        // Each flip releases the open camera and opens the other id on the same holder: 1 goes to
        // 0, then 0 back to 1.
        view(R.id.ic_camera_flip).performClick();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertSame(holder, shadowOf(activity.camera).getPreviewDisplay());
        view(R.id.ic_camera_flip).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /** A phone whose back camera (id 0) is missing or held by another app. */
    @Implements(Camera.class)
    public static class ShadowCameraWithoutBack extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            if (cameraId == 0) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Any other id falls through to the stock shadow.
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = ShadowCameraWithoutBack.class)
    public void flipToAMissingCameraLeavesNoCameraAndFlipsBack() {
        surfaceCreated();
        Camera front = activity.camera;
        // The old camera is released before the open fails, so the activity is left with none.
        view(R.id.ic_camera_flip).performClick();
        assertTrue(shadowOf(front).isReleased());
        assertNull(activity.camera);
        // The second flip still goes to id 1, so the chosen side toggled even though opening id 0
        // failed.
        view(R.id.ic_camera_flip).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    @Test
    public void disconnectEndsTheCallAfterOneSecond() {
        surfaceCreated();
        Camera camera = activity.camera;
        prepared();
        view(R.id.disconnectImg).performClick();
        // The click shows the loader at once; the call itself ends on a delayed post to the main
        // looper.
        assertEquals(View.VISIBLE, view(R.id.connectingLoader).getVisibility());
        assertEquals("Disconnecting ...", ((TextView) view(R.id.loaderTv)).getText().toString());

        // At 999 ms the post has not run; one more millisecond reaches 1000 ms and runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.GONE, view(R.id.connectingLoader).getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoEndEndsTheCall() {
        surfaceCreated();
        Camera camera = activity.camera;
        // The completion listener ends the call at once, with no delay as on disconnect.
        video().getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.GONE, view(R.id.connectingLoader).getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyReleasesTheCameraOnce() {
        surfaceCreated();
        Camera camera = activity.camera;
        // Destroy alone must release the camera and clear the field, without the surface being
        // torn down first.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.camera);
        // A second release does nothing.
        surfaceDestroyed();
    }
}
