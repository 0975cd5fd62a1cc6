/*
 * Tests ImagePicker's gallery and camera flows by acting out every outside app under Robolectric.
 * answer feeds a result to the last started request and runs the main looper; crop writes a
 * 400-pixel square into the file the crop request names; width reads a saved JPEG's width. Each
 * pick reports a raw path and a scaled path to the listener, and the asserts show the two widths
 * follow the first and second sizes passed in, while failures give two nulls. setUp grants all
 * permissions, so tests that need a refusal deny them themselves.
 */
package com.pellalix.nativeaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.pellalix.MainActivity;

import com.lanredex.SdkTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Bitmap compress and decode real pixels, so the widths read back from
 * the files are true.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest extends SdkTestBase {
    private MainActivity activity;
    private final List<String[]> picks = new ArrayList<>();
    /**
     * Each call appends the pair as given, nulls included, so tests can count calls as well as
     * read paths.
     */
    private final ImagePickListener listener = (raw, scaled) -> picks.add(new String[]{raw, scaled});

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.SetMainActivity(activity);
        // All three permissions are granted up front so the camera flow starts without a
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Plays the app that answers the last started request. */
    private Intent answer(int resultCode, Intent data) {
        // getNextStartedActivity also removes the intent from Robolectric's queue, so the next
        // answer or peek sees the request started after it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, resultCode, data);
        // Running the main looper lets queued main-thread work from the result finish before the
        // test checks picks.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static void writeJpeg(String path, int size) throws Exception {
        File file = new File(path);
        // The output folder may not exist yet, so it is created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is a blank size-by-size image saved at JPEG quality 90; only its
            // dimensions matter to the tests.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The crop app writes its square into the file it was asked for. */
    private void crop(int resultCode) throws Exception {
        // peek leaves the crop request queued, so answer below still finds and consumes it.
        Intent cropRequest = shadowOf(activity).peekNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", cropRequest.getAction());
        Uri output = cropRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 400-pixel square is larger than any size the tests ask for, so the widths checked
        // later come from the picker's scaling.
        writeJpeg(output.getPath(), 400);
        answer(resultCode, null);
    }

    private static int width(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, so decodeFile returns no bitmap but fills
        // outWidth.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth;
    }

    @Test
    public void galleryPickGivesTwoScaledJpegs() throws Exception {
        // The asserts show that a second pick started while one is pending is answered at once
        // with nulls and the first pick goes on: the final widths, 200 and 64, are the first
        // call's sizes.
        ImagePicker.pickFromPhoto(200, 64, listener);
        ImagePicker.pickFromPhoto(300, 32, listener);
        assertNull(picks.get(0)[0]);
        // Clearing drops that refusal so the checks below see only the real result.
        picks.clear();

        String photo = activity.getCacheDir() + "/gallery.jpg";
        writeJpeg(photo, 800);
        // The gallery answers with the photo as a file Uri in the intent's data, and answer
        // returns the ACTION_PICK request it consumed.
        Intent request = answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        assertEquals(Intent.ACTION_PICK, request.getAction());
        crop(Activity.RESULT_OK);

        // The listener hears the result only after the crop step answers OK, and hears it once.
        assertEquals(1, picks.size());
        // The 800-pixel photo is cropped to 400, then the raw file is scaled to 200 and the second
        // file to 64.
        assertEquals(200, width(picks.get(0)[0]));
        assertEquals(64, width(picks.get(0)[1]));
    }

    @Test
    public void cameraPickGivesTwoScaledJpegs() throws Exception {
        ImagePicker.pickFromCamera(128, 48, listener);
        Intent request = shadowOf(activity).peekNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The camera request names its output file in EXTRA_OUTPUT, and the test writes a
        // 640-pixel photo there, so the camera's result intent can be null.
        Uri photo = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(photo.getPath(), 640);
        answer(Activity.RESULT_OK, null);
        crop(Activity.RESULT_OK);

        assertEquals(128, width(picks.get(0)[0]));
        assertEquals(48, width(picks.get(0)[1]));
    }

    @Test
    public void cameraAsksForThePermissionsItLacksFirst() {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        ImagePicker.pickFromCamera(128, 48, listener);
        // 191 is the request code of the picker's permission request, and the test later feeds it
        // back to onRequestPermissionsResult.
        assertEquals(191, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with the
        // REQUEST_PERMISSIONS action; consuming it and then peeking null shows that no capture
        // intent has started yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The capture request starts only after the permissions are granted and the result with
        // code 191 comes in.
        activity.onRequestPermissionsResult(191, PERMISSIONS, granted);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivity().getAction());
    }

    @Test
    public void cancelledStepsAndRefusalGiveNulls() throws Exception {
        // Four endings without a picture follow: camera cancelled, gallery OK then crop cancelled,
        // gallery OK with no intent, and camera permission refused; each is expected to report
        // exactly one pair of nulls.
        ImagePicker.pickFromCamera(128, 48, listener);
        answer(Activity.RESULT_CANCELED, null);

        ImagePicker.pickFromPhoto(128, 48, listener);
        String photo = activity.getCacheDir() + "/gallery.jpg";
        writeJpeg(photo, 100);
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        answer(Activity.RESULT_CANCELED, null);

        // The gallery answers OK but hands back no intent.
        ImagePicker.pickFromPhoto(128, 48, listener);
        answer(Activity.RESULT_OK, null);

        // Only CAMERA is denied, and the result lists just that permission as denied.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ImagePicker.pickFromCamera(128, 48, listener);
        assertEquals(191, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(191, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, picks.size());
        for (String[] pick : picks) {
            assertNull(pick[0]);
            assertNull(pick[1]);
        }
    }
}
