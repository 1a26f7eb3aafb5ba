package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;

import com.garbelio.webcam.utils.Camera1Controller;
import com.garbelio.webcam.utils.Camera2Controller;
import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.CameraFactory;
import com.garbelio.webcam.utils.SensorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Robolectric runs the app's Android code on the JVM. Native graphics mode makes the JPEG encoding
 * and decoding real, so pixel colours can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    final ServerScreenTest screen = new ServerScreenTest();

    /**
     * Stops the server after every test so the next test starts on a fresh screen and camera.
     */
    @After
    public void stop() {
        screen.stop();
    }

    /** Opens the server screen and lets its preview surface appear, so the camera opens and previews. */
    void startCamera() throws Exception {
        screen.start("", "");
        AppHost.showSurfaces(Rolling.preview.getSurfaceView());
        idle(300);
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task that falls due.
     * Camera frames and delayed reopens only happen inside these calls.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    byte[] body(String path) throws Exception {
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), screen.port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = s.getInputStream();
            // readAllBytes returns only when the server closes the socket, so this relies on the
            // server closing after one response.
            byte[] all = in.readAllBytes();
            String text = new String(all, StandardCharsets.ISO_8859_1);
            assertTrue(text, text.startsWith("HTTP/1.1 200 OK"));
            // The body starts after the first blank line; the 4 skips the CR LF CR LF.
            int start = text.indexOf("\r\n\r\n") + 4;
            return java.util.Arrays.copyOfRange(all, start, all.length);
        }
    }

    /**
     * Checks blue, green and red (shifts 0, 8 and 16) and ignores alpha. Each channel may differ
     * by up to 11 because of JPEG loss: an expected red of 200 passes at 189 and fails at 212.
     */
    static void assertColour(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8)
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 12);
    }

    @Test
    public void cameraFramesReachTheServersJpeg() throws Exception {
        // The colour is static, so each test sets it before the camera starts producing frames.
        SensorStandIn.colour = Color.rgb(200, 40, 30);
        startCamera();
        assertTrue(screen.rolling.server.camera.camera instanceof Camera1Controller);
        byte[] jpeg = body("/shot.jpg");
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, shot.getWidth());
        // (320, 240) is the centre of the 640-wide frame.
        assertColour(SensorStandIn.colour, shot.getPixel(320, 240));

        // After a colour change, new frames must reach the server before the next shot shows it.
        SensorStandIn.colour = Color.rgb(20, 60, 220);
        idle(300);
        jpeg = body("/shot.jpg");
        assertColour(SensorStandIn.colour, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(320, 240));
    }

    @Test
    public void videoPreviewShowsTheServersFrames() throws Exception {
        SensorStandIn.colour = Color.rgb(40, 200, 60);
        startCamera();
        screen.rolling.runAction(8);
        idle(300);
        com.garbelio.webcam.utils.CamOverlay overlay = screen.rolling.overlay;
        assertEquals(android.view.View.VISIBLE, overlay.getVisibility());
        assertColour(SensorStandIn.colour, overlay.bitmap.getPixel(320, 240));
    }

    @Test
    public void hiddenScreenMovesThePreviewToTheBackgroundSurface() throws Exception {
        // The test grants overlay permission before the screen stops, and then expects the preview
        // on the background view's surface.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        startCamera();
        screen.screen.pause().stop();
        idle(300);
        assertEquals(WebServer.bgView.preview.holder, screen.rolling.server.camera.holder);
        // Frames must keep coming after the move to the background surface, not just the surface
        // holder changing.
        long frames = CameraThread.frameIndex;
        idle(300);
        assertTrue(CameraThread.frameIndex > frames);
    }

    @Test
    public void inactivityPausesTheCameraWhenSetTo() throws Exception {
        startCamera();
        // The preference is set after the camera has started and is read when the camera goes
        // inactive.
        com.garbelio.webcam.utils.PrefStore.setBool(com.garbelio.webcam.utils.PrefStore.BoolKey.InactivityDisableCamera, true);
        Rolling.preview.setCameraActive(false);
        idle(10);
        assertEquals(null, screen.rolling.server.camera.camera);
        Rolling.preview.setCameraActive(true);
        idle(300);
        assertTrue(screen.rolling.server.camera.camera instanceof Camera1Controller);
    }

    @Test
    public void cameraFailureReopensTheCameraAfterAWhile() throws Exception {
        startCamera();
        CameraController failed = screen.rolling.server.camera.camera;
        // After the failure the same controller must stay for the first 1000 ms. A new controller
        // must replace it by 1600 ms.
        failed.onFailure(new RuntimeException("camera died"));
        idle(1000);
        assertTrue(failed == screen.rolling.server.camera.camera);
        idle(600);
        assertTrue(screen.rolling.server.camera.camera instanceof Camera1Controller);
        assertTrue(failed != screen.rolling.server.camera.camera);
    }

    @Test
    public void focusActionRunsTheCamerasAutofocus() throws Exception {
        startCamera();
        screen.rolling.runAction(0);
        idle(10);
        CameraThread thread = screen.rolling.server.camera;
        assertTrue(thread.parameters.focus.inProgress);
        android.hardware.Camera camera = ((Camera1Controller) thread.camera).camera;
        // The shadow completes autofocus at once, which must clear the in-progress flag.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(!thread.parameters.focus.inProgress);
    }

    @Test
    public void ledActionTogglesTheTorch() throws Exception {
        startCamera();
        screen.rolling.runAction(3);
        idle(10);
        android.hardware.Camera camera = ((Camera1Controller) screen.rolling.server.camera.camera).camera;
        assertEquals("torch", camera.getParameters().getFlashMode());
        screen.rolling.runAction(3);
        idle(10);
        assertEquals("off", camera.getParameters().getFlashMode());
        // the screen closed with the torch on and opened again on a camera whose flash is off:
        // the first press turns it on
        screen.rolling.runAction(3);
        idle(10);
        screen.stop();
        startCamera();
        screen.rolling.runAction(3);
        idle(10);
        camera = ((Camera1Controller) screen.rolling.server.camera.camera).camera;
        assertEquals("torch", camera.getParameters().getFlashMode());
    }

    @Test
    public void photoActionStoresAJpegInTheRecordingsFolder() throws Exception {
        // with the location in its EXIF
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(48.5);
        here.setLongitude(-2.25);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);
        startCamera();
        com.garbelio.webcam.utils.PrefStore.setInt(com.garbelio.webcam.utils.PrefStore.IntKey.PhotoStoreExifLocation, 1);
        screen.rolling.runAction(9);
        idle(300);
        // The folder must hold exactly one photo, so each test starts on empty storage.
        File[] photos = new File(screen.rolling.server.storage.root, "photo").listFiles();
        assertNotNull(photos);
        assertEquals(1, photos.length);
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        // the camera's picture size, and the preview runs again
        assertEquals(1280, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        float[] latLong = new float[2];
        assertTrue(new android.media.ExifInterface(photos[0].getPath()).getLatLong(latLong));
        assertEquals(48.5, latLong[0], 0.001);
        assertEquals(-2.25, latLong[1], 0.001);
        // Taking a picture stops the preview. Frames must flow again afterwards.
        long frames = CameraThread.frameIndex;
        idle(300);
        assertTrue(CameraThread.frameIndex > frames);
        // a second photo, in the same second or not, is kept beside the first, and with location
        // turned off it carries none
        com.garbelio.webcam.utils.PrefStore.setInt(com.garbelio.webcam.utils.PrefStore.IntKey.PhotoStoreExifLocation, 0);
        screen.rolling.runAction(9);
        idle(300);
        photos = new File(screen.rolling.server.storage.root, "photo").listFiles();
        assertEquals(2, photos.length);
        int located = 0;
        for (File photo : photos)
            if (new android.media.ExifInterface(photo.getPath()).getLatLong(latLong)) located++;
        assertEquals(1, located);
        // after a restart the server has no photo yet
        assertEquals("HTTP/1.1 200 OK", screen.get("/photo.jpg", null)[0]);
        screen.stop();
        screen.start("", "");
        assertEquals("HTTP/1.1 404 Not Found", screen.get("/photo.jpg", null)[0]);
    }

    CameraController opened;

    /**
     * Returns the controller only if openCamera calls back before it returns. Otherwise the result
     * is null. The null reset keeps an earlier test's controller from being returned. Any error
     * fails the test.
     */
    CameraController open(String id) {
        Context context = RuntimeEnvironment.getApplication();
        opened = null;
        CameraFactory factory = new CameraFactory(context);
        factory.callback = new CameraFactory.CameraCallback() {
            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onCameraOpened(CameraController camera) {
                opened = camera;
            }
        };
        factory.openCamera(id);
        return opened;
    }

    @Test
    public void cameraIdOpensItsController() throws Exception {
        new AppContextHolder().setContext(RuntimeEnvironment.getApplication());
        assertTrue(open("legacy|0") instanceof Camera1Controller);
        // Releases the legacy camera before the camera2 one is opened.
        opened.release();
        // a camera2 camera that gives YUV frames
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        // 0x23 is YUV_420_888 and 0x22 is PRIVATE, both at 640x480.
        StreamConfigurationMap map = new StreamConfigurationMap(
                new StreamConfiguration[] { new StreamConfiguration(0x23, 640, 480, false),
                        new StreamConfiguration(0x22, 640, 480, false) },
                new StreamConfigurationDuration[0], new StreamConfigurationDuration[0], null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, false);
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", chars);
        assertTrue(open("C2|0") instanceof Camera2Controller);
    }

    @Test
    public void settingsIncrementStopsAtTheEndsOfItsValues() throws Exception {
        CustomInterfaceTest custom = new CustomInterfaceTest();
        try {
            android.view.View inc = custom.open("button((caption,EV +)(action,camera_action)(camera_action,inc)"
                    + "(cam_setting,exposure-compensation)(increment,4))", true).getChildAt(0);
            // Three presses of +4 from 0: 4, then 8 capped to 6, then 10 capped to 6, so the last
            // press shows the value stays at the top.
            for (int i = 0; i < 3; i++) {
                inc.performClick();
                idle(10);
            }
            Rolling rolling = custom.camera.screen.rolling;
            android.hardware.Camera camera = ((Camera1Controller) rolling.server.camera.camera).camera;
            // 0, 4, then the top of -6..6
            assertEquals(6, camera.getParameters().getExposureCompensation());
            // The thread's stored value must match what the camera was given.
            assertEquals("6", rolling.server.camera.parameters.values.get(CameraControl.Mode.ExposureCompensation));
        } finally {
            custom.stop();
        }
    }

    @Test
    public void textPositionDialogTakesTheVideoSizeFromTheCamera() {
        com.garbelio.webcam.configpages.OverlayConfiguration page = SettingsPagesTest.open(R.string.overlay_configuration);
        SettingsPagesTest.pref(page, R.string.text_position).performClick();
        // the size was not set: the camera's is stored, and the dialog places the text on it
        assertEquals(new com.garbelio.webcam.utils.Dimensions(640, 480),
                com.garbelio.webcam.utils.PrefStore.getResolution(com.garbelio.webcam.utils.PrefStore.CameraMode.Video));
        assertNotNull(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog());
    }
}
