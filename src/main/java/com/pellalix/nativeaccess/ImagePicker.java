/*
 * Lets the game pick an avatar image from the camera or the gallery, crop it square and save it at
 * two sizes. A pick runs as a chain of activity results: an optional permission request, then the
 * camera or gallery, then the system crop activity, then scaling. MainActivity forwards its
 * activity and permission events here through the listener registered in the static block. The
 * static pickListener marks a pick in progress and holds its callback. The pick's listener gets
 * its result through InvokeListener, which clears the field and posts the paths to the main
 * thread, with null paths on failure or cancel.
 */
package com.pellalix.nativeaccess;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.pellalix.IActivityListener;
import com.pellalix.MainActivity;
import com.pellalix.utility.Debugger;
import com.pellalix.utility.Scheduler;

import java.io.File;
import java.io.FileOutputStream;

public final class ImagePicker {
    /**
     * These request codes route the forwarded results; the two permission codes and three activity
     * codes are all distinct.
     */
    private static final int PHOTO_PICK_PERMISSION_REQUEST = 192;
    private static final int CAMERA_PERMISSION_REQUEST = 191;
    private static final int ACTIVITY_REQ_PHOTO = 181;
    private static final int ACTIVITY_REQ_CAMERA = 182;
    private static final int ACTIVITY_REQ_CROP_PHOTO = 183;
    /**
     * The file URI the camera writes to, set by pickFromCameraInternal and read back in
     * onPickFromCamera after the camera returns.
     */
    private static Uri cameraUri;

    /**
     * Side in pixels of the square crop, and width of the big saved image.
     */
    private static int imagePickSize;
    /**
     * Width in pixels of the small saved image.
     */
    private static int imageScaleSize;
    /**
     * Non-null while a pick is in progress; InvokeListener takes it and clears it.
     */
    private static ImagePickListener pickListener = null;
    /**
     * Where the crop activity writes its output, which onCropImage then decodes.
     */
    private static String cropImagePath = null;

    static {
        // Registered when the class first loads, so events are forwarded only once ImagePicker has
        // been used.
        MainActivity.ListenActivityEvents(new IActivityListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                ImagePicker.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
            {
                ImagePicker.onRequestPermissionsResult(requestCode,permissions,grantResults);
            }
        });
    }

    public static void pickFromCamera(int imagePickSize, int imageScaleSize, ImagePickListener listener)
    {
        // A pick already in progress is left alone: the new caller gets null paths posted to the
        // main thread, and the stored listener stays.
        if(pickListener != null){
            Scheduler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPick(null,null);
                }
            });
            return;
        }
        // The sizes and listener are stored before any permission request, because
        // onRequestPermissionsResult resumes the pick from these fields.
        pickListener = listener;
        ImagePicker.imagePickSize = imagePickSize;
        ImagePicker.imageScaleSize = imageScaleSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final Activity activity = MainActivity.Get();
            try
            {
                Debugger.LogI("ContextCompat has checkCallPhonePermission");
                // Reflection probe; on failure the camera is opened directly
                Class<?> contextCompatClass = Class.forName("android.support.v4.content.ContextCompat");
                contextCompatClass.getDeclaredMethod("checkSelfPermission",
                        Context.class, String.class);

                // The camera and both storage permissions are checked. If any one is missing, all
                // three are requested and the pick continues in onRequestPermissionsResult.
                int checkCameraPermission =  ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.CAMERA);
                int checkWritePermission =  ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int checkReadPermission =  ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                if(checkCameraPermission != PackageManager.PERMISSION_GRANTED ||
                        checkWritePermission != PackageManager.PERMISSION_GRANTED ||
                        checkReadPermission != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                            CAMERA_PERMISSION_REQUEST);
                }
                else
                {
                    pickFromCameraInternal(imagePickSize,imageScaleSize,pickListener);
                }
            }
            catch (Exception e)
            {
                Debugger.LogI("ContextCompat Does not have checkCallPhonePermission");
                // Also reached if a permission check or request throws, not only when the
                // reflection probe fails.
                pickFromCameraInternal(imagePickSize,imageScaleSize,pickListener);
            }
        }
        else
        {
            Debugger.LogI("222222222 Build version sdk_INI = " + Build.VERSION.SDK_INT);
            // Before Android M, permissions are granted at install, so no runtime check is made.
            pickFromCameraInternal(imagePickSize,imageScaleSize,pickListener);
        }
    }

    private static void pickFromCameraInternal(int imagePickSize, int imageScaleSize, ImagePickListener listener){
        try
        {

            Activity activity = MainActivity.Get();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
            }

            mkDir();
            String strDir = FileUtil.externalCacheDir() + "camera/";
            // Each shot gets a file under camera/ named by the current time in milliseconds; mkDir
            // has just made sure that directory exists.
            String path = strDir + System.currentTimeMillis() + ".jpg";
            cameraUri = Uri.fromFile(new File(path));
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The result returns through MainActivity to onActivityResult with
            // ACTIVITY_REQ_CAMERA.
            activity.startActivityForResult(openCameraIntent, ACTIVITY_REQ_CAMERA);
        }
        catch (Exception e)
        {
            Log.e("ImagePicker", "pickFromCamera:" + e.getMessage());
            // A failure to launch the camera ends the pick at once with null paths.
            InvokeListener(null, null);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST: {
                // The pick proceeds only if every entry in grantResults is granted, and an empty
                // array leaves isgranted true. permissions and grantResults are read as parallel
                // arrays through index.
                boolean isgranted = true;
                int index = 0;
                for (int result : grantResults)
                {
                    if(result != PackageManager.PERMISSION_GRANTED)
                    {
                        Log.e("ImagePicker", "onRequestPermissionsResult Dont Granted in CAMERA_PERMISSION_REQUEST permission=" + permissions[index]);
                        isgranted = false;
                    }
                    index ++;
                }

                if(isgranted)
                {
                    pickFromCameraInternal(imagePickSize,imageScaleSize,pickListener);
                }else
                {
                    // A denial shows a toast and ends the pick with null paths.
                    Toast.makeText(MainActivity.Get(),"Please open permission",Toast.LENGTH_SHORT).show();
                    ImagePicker.InvokeListener(null, null);
                }
                break;
            }
            case PHOTO_PICK_PERMISSION_REQUEST:{
                boolean isgranted = true;
                int index = 0;
                for (int result : grantResults)
                {
                    if(result != PackageManager.PERMISSION_GRANTED)
                    {
                        Log.e("ImagePicker", "onRequestPermissionsResult Dont Granted in PHOTO_PICK_PERMISSION_REQUEST permission=" + permissions[index]);
                        isgranted = false;
                    }
                    index ++;
                }

                if(isgranted)
                {
                    pickFromPhotoInternal();
                }else
                {
                    Toast.makeText(MainActivity.Get(),"Please open permission",Toast.LENGTH_SHORT).show();
                    ImagePicker.InvokeListener(null, null);
                }
                break;
            }
        }
    }

    public static void pickFromPhoto(int imagePickSize, int imageScaleSize, ImagePickListener pickListener) {
        // Unlike pickFromCamera, a busy picker calls the new listener directly on the calling
        // thread instead of posting it.
        if(ImagePicker.pickListener != null){
            pickListener.onPick(null,null);
            return;
        }
        ImagePicker.pickListener = pickListener;
        ImagePicker.imagePickSize = imagePickSize;
        ImagePicker.imageScaleSize = imageScaleSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try
            {

                final Activity activity = MainActivity.Get();
                Debugger.LogI("ContextCompat has checkSelfPermission");
                // Reflection probe; on failure the gallery is opened directly
                Class<?> contextCompatClass = Class.forName("android.support.v4.content.ContextCompat");
                contextCompatClass.getDeclaredMethod("checkSelfPermission",
                        Context.class, String.class);

                int checkWritePermission =  ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int checkReadPermission =  ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                // Only the two storage permissions are checked and requested here.
                if( checkWritePermission != PackageManager.PERMISSION_GRANTED ||
                        checkReadPermission != PackageManager.PERMISSION_GRANTED )
                {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                            PHOTO_PICK_PERMISSION_REQUEST);
                }
                else
                {
                    pickFromPhotoInternal();
                }

            }
            catch (Exception e)
            {
                Debugger.LogI("ContextCompat Does not have checkSelfPermission");
                pickFromPhotoInternal();
            }
        }
        else
        {
            pickFromPhotoInternal();
        }
    }

    private static void pickFromPhotoInternal(){
        try {
            // Same policy reset as in pickFromCameraInternal, made before the gallery and then the
            // crop activity are started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.VmPolicy.Builder builder =  new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
            }
            Activity activity = MainActivity.Get();
            // ACTION_PICK on external image content; the chosen image's URI comes back as the data
            // of the result Intent.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, ACTIVITY_REQ_PHOTO);}
        catch (Exception e){
            Log.e("ImagePicker ERROR", "pickFromPhoto:" + e.getMessage());
            ImagePicker.InvokeListener(null, null);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ImagePicker", "onActivityResult, requestCode= " + requestCode + ",resultCode=" + resultCode);

        // Every stage is wrapped; an exception ends the pick with null paths, so a new pick can
        // start.
        switch (requestCode) {
            case ACTIVITY_REQ_PHOTO:
                try {
                    onPickFromPhoto(resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    ImagePicker.InvokeListener(null, null);
                }
                break;
            case ACTIVITY_REQ_CAMERA:
                try {
                    onPickFromCamera(resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    ImagePicker.InvokeListener(null, null);
                }
                break;
            case ACTIVITY_REQ_CROP_PHOTO:
                try {
                    onCropImage(resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    ImagePicker.InvokeListener(null, null);
                }
                break;
            default:
                break;
        }
    }

    private static void onPickFromPhoto(int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, ends the pick with null paths.
        if (Activity.RESULT_OK != resultCode) {
            Log.e("ImagePicker", "ACTIVITY_REQ_PHOTO not completion: " + resultCode);
            ImagePicker.InvokeListener(null, null);
            return;
        }

        // A null Intent makes this throw; onActivityResult then ends the pick with null paths.
        Uri uri = data.getData();
        cropImage(uri);
    }

    /**
     * The result Intent is not read; the photo is taken from cameraUri, where EXTRA_OUTPUT told
     * the camera to save it.
     */
    private static void onPickFromCamera(int resultCode, Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            Log.e("ImagePicker", "ACTIVITY_REQ_CAMERA not completion: " + resultCode);
            ImagePicker.InvokeListener(null, null);
            return;
        }

        cropImage(cameraUri);//裁剪照相的照片
    }
    /**
     * mkdirs also creates missing parents, so camera/ exists before any path inside it is handed
     * out.
     */
    private static void mkDir(){
        String strDir = FileUtil.externalCacheDir() + "camera/";
        File pathDir = new File(strDir);
        if (!pathDir.exists()) {
            pathDir.mkdirs();
        }
    }
    /**
     * Asks the crop activity for a 1:1 crop of imagePickSize on each side, written as JPEG to
     * cropImagePath rather than returned in the Intent. For example, imagePickSize 256 requests a
     * 256 by 256 file.
     */
    private static void cropImage(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setType("image/*");
            Activity activity = MainActivity.Get();

            activity.getPackageManager();

            mkDir();
            // The name is fixed, so each crop overwrites the previous one.
            cropImagePath = FileUtil.externalCacheDir() + "camera/" + "imagepicker.jpg";
            Uri fileUri = Uri.fromFile(new File(cropImagePath));

            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", imagePickSize);
            intent.putExtra("outputY", imagePickSize);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            activity.startActivityForResult(intent, ACTIVITY_REQ_CROP_PHOTO);
        }
        catch (Exception e) {
            Log.e("ImagePicker", "cropImage:" + e.getMessage());
            ImagePicker.InvokeListener(null, null);
        }
    }

    private static void onCropImage(int resultCode, Intent data) throws Exception {
        if (Activity.RESULT_OK != resultCode) {
            Log.e("ImagePicker", "ACTIVITY_REQ_CROP_PHOTO failed with code: " + resultCode);
            ImagePicker.InvokeListener(null, null);
            return;
        }

        // If decodeFile returns null, scaleAndSaveImage throws, and the listener gets null paths.
        Bitmap bitmap = BitmapFactory.decodeFile(cropImagePath);
        String basePath = FileUtil.externalCacheDir();
        String bigImagePath = basePath + "avatar_big.jpg";
        String smallImagePath = basePath + "avatar_small.jpg";
        // The same decoded bitmap is scaled twice, to imagePickSize wide for the big file and
        // imageScaleSize wide for the small one. Both files are overwritten on every pick.
        scaleAndSaveImage(bitmap, imagePickSize, bigImagePath);
        scaleAndSaveImage(bitmap, imageScaleSize, smallImagePath);

        ImagePicker.InvokeListener(bigImagePath, smallImagePath);
        // camera/ holds only the shot and the crop output. The two result files sit in the cache
        // root, so they survive this cleanup even though the listener runs later on the main
        // thread.
        FileUtil.delDirectory(basePath + "camera/");
    }

    private static void InvokeListener(final String rawPath, final String scaledPath) {
        ImagePickListener listener = pickListener;
        // The field is cleared before posting, so a new pick can start from inside the callback,
        // and a second InvokeListener for the same pick does nothing.
        pickListener = null;

        if (listener != null) {
            Scheduler.runOnMainThread(new Runnable() {
                public void run() {
                    listener.onPick(rawPath, scaledPath);
                }
            });
        }
    }


    private static void scaleAndSaveImage(Bitmap bitmap, int scaledSize, String path) throws Exception {
        // Scales both axes by scaledSize over the width, keeping the aspect ratio. A 512 by 512
        // crop with scaledSize 128 gives a ratio of 0.25 and a 128 by 128 image.
        float ratio = ((float) scaledSize) / bitmap.getWidth();
        Matrix scalingMatrix = new Matrix();
        scalingMatrix.postScale(ratio, ratio);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scalingMatrix, true);

        File file = new File(path);
        // Parent directories are created first so the stream can open. createNewFile leaves an
        // existing file in place, and FileOutputStream then truncates it.
        file.getParentFile().mkdirs();
        file.createNewFile();

        // Quality 80 of 100; the stream is closed even if compress or flush throws.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);//图片压缩
            fileOutputStream.flush();
        }
    }
}
