/*
 * Tracks one camera angle's photo through capture, preparation and a part-by-part upload. The
 * status moves through waiting execution, execution (which picks a fresh JPEG path), waiting send
 * (which hashes the file, downscales it and splits it into parts), then need send, sending,
 * waiting confirm or exception. Meanwhile receivedParts and partsCount record upload progress.
 * Callers read one part at a time with getNextParts and advance with incReceivedParts. The file
 * hash both checks that the file is unchanged and matches the task to progress reported by the
 * server. A task that is both plan and express is sent twice, so the progress shown covers both
 * passes.
 */
package ru.zenrenix.www.Storage.Photo;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class PhotoTask implements Serializable {
    CameraAngle camera;
    /**
     * Hash of the prepared photo file, empty while there is no file; isValid compares it with the
     * current file and equalsGuid with a server id.
     */
    String hash;
    private TaskStatus status = TaskStatus.WaitingExecution;
    private Uri uri;
    private int partsCount;
    /**
     * One-based number of the next part to read, so part n starts at byte (n - 1) * partsSize.
     */
    private int receivedParts;
    private String exceptionText;
    private boolean isPlan = false;
    private boolean isExpress = false;
    private boolean isSuccessExpress = false;

    /**
     * Bytes per part; 0 means the whole file goes as one part, since getNextParts then reads to
     * the end.
     */
    private int partsSize;

    public PhotoTask(CameraAngle cameraAngle, boolean isPlan, boolean isExpress) {
        // Clearing first leaves uri null and hash empty, so a new task is never valid until a
        // photo is taken and prepared.
        clearData();
        camera = cameraAngle;
        setPlanAndExpress(isPlan, isExpress);
        receivedParts = 1;
        partsCount = 1;
        partsSize = 0;
    }

    /**
     * The plan flag can only be switched on, never back off. An express task starts with its
     * express pass unsent; a non-express one counts that pass as done, so isNotSuccessSendExpress
     * is false for it.
     */
    void setPlanAndExpress(boolean plan, boolean express){
        if(!isPlan)
            isPlan = plan;
        isExpress = express;
        isSuccessExpress = !isExpress;
    }

    public String getName() {
        // With a null camera, reading its name throws and the generic unknown-angle text is
        // returned.
        try {
            return camera.name;
        } catch (Exception e) {
            return Core.getString(R.string.s_unknown_angle);
        }
    }

    public String getStatusText() {
        switch (status) {
            case Exception:
                return exceptionText;
            case NeedSend:
            case WaitingSend:
                return Core.getString(R.string.s_waiting) + " " + Core.getString(R.string.s_wait_send);
            case Sending:
                // Uses the view counts. With plan and express, 3 parts, the express pass done and
                // receivedParts 2, this is 100 * (2 + 3) / 6 = 83 %.
                int result = 100 * getReceivedPartsForView() / getPartsCountForView();
                return result + " %";
            case WaitingConfirm:
                return Core.getString(R.string.s_waiting) + " " + Core.getString(R.string.photo_wait_confirm);
            default:
                return Core.getString(R.string.s_waiting) + " " + Core.getString(R.string.s_wait_exec);
        }
    }

    public int getStatusIcon() {
        switch (status) {
            case NeedSend:
            case Exception:
            case Sending:
            case WaitingSend:
                return R.drawable.ic_send;
            case WaitingConfirm:
                return R.drawable.ic_order_minutes;
            default:
                return R.drawable.ic_photo;
        }
    }

    int getPartsCount(){
        return partsCount;
    }
    int getReceivedParts() {
        return receivedParts;
    }

    /**
     * Plan plus express sends the same parts twice, so the total doubles.
     */
    public int getPartsCountForView(){
        int result = partsCount;

        if(isPlan && isExpress){
            result = partsCount * 2;
        }

        return result;
    }
    /**
     * Once the express pass has succeeded, a full pass of parts is already done and is added to
     * the current count.
     */
    public int getReceivedPartsForView(){

        int result = receivedParts;

        if (isNeedSendPlanTask() && isNeedSendExpressTask() && isSuccessExpress) {
            result = receivedParts + partsCount;
        }

        return result;
    }

    /**
     * Applies progress reported from outside and marks the task to resume sending from that part.
     */
    void setParts(int received, int totalCount) {
        receivedParts = received;
        partsCount = totalCount;
        status = TaskStatus.NeedSend;
    }

    public int getId() {
        return camera.id;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isValid(){
        // A missing uri, an empty hash or a file whose content changed since it was hashed all
        // make the task invalid.
        return uri != null && !TextUtils.isEmpty(hash) && hash.equals(Utils.getHash(uri));
    }
    private String getPath() {
        String result = "";
        if (uri != null)
            result = uri.getPath();
        return result;
    }

    public void setWaitingExecution() {
        clearData();
        status = TaskStatus.WaitingExecution;
    }
    public boolean isExecution() {
        return status == TaskStatus.Execution;
    }
    public void setExecution() {
        // Only a new target path is chosen here, named by the current time in milliseconds; the
        // image itself is written to it elsewhere.
        clearData();
        status = TaskStatus.Execution;
        uri = getNewFileUri();
    }
    void setException(Context context, Exception e) {
        // The first error wins; later ones are ignored until the status changes.
        if (status == TaskStatus.Exception)
            return;
        status = TaskStatus.Exception;
        // Network errors keep the file and hash, so the task stays valid and can be sent again.
        if (e instanceof NetworkErrorException) {
            exceptionText = context.getString(R.string.connection_error) + "\n" + context.getString(R.string.photo_disconnect_hint);
            return;
        }
        // A missing file or a null reference, which getNextParts throws for an empty part, drops
        // the file, so isValid fails and a new photo is needed.
        if (e instanceof FileNotFoundException || e instanceof NullPointerException) {
            clearData();
            exceptionText = context.getString(R.string.s_photo_corrupted, getName()) + "\n" + context.getString(R.string.photo_need_new_photo);
            return;
        }
        clearData();
        exceptionText = context.getString(R.string.photo_unknown_error) + " " + context.getString(R.string.photo_need_new_photo);
    }
    public void setWaitingSend(Context context) {
        // The hash must be set before initPhotoFile, which only runs on a valid task; scale hashes
        // again if it rewrites the file.
        hash = Utils.getHash(uri);
        receivedParts = 1;
        status = TaskStatus.WaitingSend;
        initPhotoFile(context);
    }
    public void setSending() {
        status = TaskStatus.Sending;
    }
    public void setException() {
        status = TaskStatus.Exception;
    }
    void setWaitingConfirm(){status = TaskStatus.WaitingConfirm;}
    public void setNeedSend() {
        status = TaskStatus.NeedSend;
        // Restarts the upload from the first part.
        receivedParts = 1;
    }

    public boolean isNeedSend(){
        return status.equals(TaskStatus.NeedSend);
    }
    boolean isException(){
        return status.equals(TaskStatus.Exception);
    }
    public boolean isWaitingConfirm(){
        return status.equals(TaskStatus.WaitingConfirm);
    }
    public boolean isSending(){
        return status.equals(TaskStatus.Sending);
    }
    
    /**
     * Status, partsCount and partsSize are left as they are.
     */
    private void clearData() {
        receivedParts = 1;
        hash = "";
        uri = null;
    }

    private Uri getNewFileUri() {
        String name = "photo_" + System.currentTimeMillis() + ".jpg";
        return Uri.fromFile(new File(getDirPath() + "/" + name));
    }
    private String getDirPath() {
        File fileDir = new File(Environment.getExternalStorageDirectory(), "TMDriver/photo");
        // If the folder cannot be created, the root of external storage is used instead.
        if (!fileDir.exists())
            if (!fileDir.mkdirs())
                fileDir = Environment.getExternalStorageDirectory();
        return fileDir.getPath();
    }

    boolean isNeedSendPlanTask(){
        return isPlan;
    }
    boolean isNeedSendExpressTask(){
        return isExpress;
    }
    void setSuccessExpressTask(){
        isSuccessExpress = true;
        // Resets progress so the plan pass starts again from the first part.
        receivedParts = 1;
    }
    boolean isNotSuccessSendExpress(){
        return !isSuccessExpress;
    }

    /**
     * With partsSize 10240, a 25000-byte file and receivedParts 3, the start is 20480 and 20480 +
     * 10240 exceeds 25000, so the last part is 4520 bytes. With partsSize 0 the whole file is read
     * from byte 0.
     */
    byte[] getNextParts() throws NullPointerException {
        byte[] result = new byte[0];
        File photoFile = new File(uri.getPath());
        int photoFileSize = (int) photoFile.length();
        int partStartPosition = (receivedParts - 1) * partsSize;
        int nextPartSize = partsSize;
        if (partStartPosition + partsSize > photoFileSize || partsSize == 0){
            nextPartSize = photoFileSize - partStartPosition;
        }
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(photoFile));
            result = new byte[nextPartSize];
            bis.skip(partStartPosition);
            bis.read(result, 0, nextPartSize);
            bis.close();
        } catch (FileNotFoundException e) {
            Logger.error(e);
        } catch (IOException e) {
            Logger.error(e);
        }
        // A missing or unreadable file leaves the array empty; the thrown NullPointerException
        // makes setException ask for a new photo.
        if (result.length == 0) {
            throw new NullPointerException("Null size parts " + receivedParts);
        }
        return result;
    }

    @Override
    public boolean equals(Object object) {
        // Tasks are equal when their cameras have the same id, whatever their photo or status.
        if (object instanceof PhotoTask) {
            return camera.id == ((PhotoTask) object).camera.id;
        }
        return super.equals(object);
    }
    boolean equalsGuid(String guid){
        // Matches a server id against the hash; guid must not be null.
        return guid.equals(hash);
    }
    @Override
    public String toString() {
        return (camera != null ? camera.name + " " : "unknown ") + status;
    }

    private void initPhotoFile(Context context) {
        // Preparation happens only for a valid file. Splitting into 10 KB parts is used when the
        // server enables it and Preferences.showDriverCandidateAuth is false; otherwise the file
        // goes as one part.
        if (isValid()) {
            scale(context, ServerSettings.getMaxPhotoSize());
            if (ServerSettings.isUsePartsPhoto() && !Preferences.showDriverCandidateAuth())
                calcParts(10240); // 10 KB per part
            else {
                partsCount = 1;
                partsSize = 0;
            }
        }
    }
    private void scale(Context context, float maxSize) {
        byte[] array = Utils.fileToBytea(uri.getPath());
        // maxSize is multiplied by 2^20, so it is taken in megabytes. delim is the square root of
        // the size ratio, so dividing both width and height by it shrinks the pixel area by that
        // ratio. Example: a 4 MiB file with maxSize 1 gives delim 2, halving each side.
        double divisor = Double.valueOf(maxSize) * Math.pow(2, 20);
        double delim = Math.sqrt(array.length / divisor);
        // Files at most 1.1 times the limit per side (about 21% over in bytes) are left as they
        // are.
        if(delim > 1.1f) {
            byte[] scaledJpeg = loadScaledJpegFile(context, uri.getPath(), delim);
            // A photo that could not be decoded and scaled is kept as it is
            if (scaledJpeg != null && scaledJpeg.length > 0) {
                Utils.byteToFile(uri.getPath(), scaledJpeg);
                hash = Utils.getHash(uri);
            }
        }
    }
    private byte[] loadScaledJpegFile(Context context, String filePath, double scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read here, to work out the target size.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            Logger.error(e);
            e.printStackTrace();
            return null;
        }
        int outputWidth = (int) (options.outWidth / scale);
        int outputHeight = (int) (options.outHeight / scale);
        Bitmap bitmap = getScaledBitmapFromFile(context, filePath, outputWidth, outputHeight, Bitmap.Config.RGB_565);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // A failed decode gives an empty array, which scale treats as not scaled; 95 is the JPEG
        // quality.
        if (bitmap != null) {
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                bitmap.recycle();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return outputStream.toByteArray();
    }
    public Bitmap getPreviewPhoto(Context context) {
        // Fits the preview inside 512 by 512 pixels, keeping the aspect ratio.
        return getScaledBitmapFromFile(context, getPath(), 512, 512, Bitmap.Config.RGB_565);
    }
    /**
     * Returns the rotation in degrees (0, 90, 180 or 270), or -1 when it is unknown. Content URIs
     * are read from the MediaStore column; other URIs from the file's EXIF tag.
     */
    private static int getOrientation(Context context, Uri photoUri) {
        if ("content".equals(photoUri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                int orientation = cursor.getInt(0);
                cursor.close();
                return orientation;
            } else
                return -1;
        } else {
            try {
                final ExifInterface exifInterface = new ExifInterface(photoUri.getPath());
                final int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    case ExifInterface.ORIENTATION_NORMAL:
                        return 0;
                    default:
                        return -1;
                }
            } catch (IOException e) {
                return -1;
            }
        }
    }
    /**
     * Orientation is read from the task's own uri, not from filePath.
     */
    private Bitmap getScaledBitmapFromFile(Context context, String filePath, int outputWidth, int outputHeight, Bitmap.Config inPreferredConfig) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            Logger.error(e);
            e.printStackTrace();
            return null;
        }
        int orientation = getOrientation(context, uri);
        options.inSampleSize = 1;
        // The sample size doubles while both halved sides stay above the target, so the decoded
        // image is never smaller than needed. Example: 4000x3000 into 512x512 stops at 4, decoding
        // 1000x750; matrixScale is then min(0.512, 0.683) = 0.512, giving 512x384.
        if (options.outHeight > outputHeight || options.outWidth > outputWidth) {
            while ((options.outHeight / (options.inSampleSize * 2)) > outputHeight
                    && (options.outWidth / (options.inSampleSize * 2)) > outputWidth) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = inPreferredConfig;
        Bitmap result = BitmapFactory.decodeFile(filePath, options);
        Bitmap bmpRotated = result;
        if (result == null)
            return null;
        double matrixScale = Math.min(
                (double) outputWidth / (double) result.getWidth(),
                (double) outputHeight / (double) result.getHeight());
        // Orientation 0 and unknown (-1) both skip rotation.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bmpRotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
            // createBitmap may return the source itself, which must not be recycled then.
            if (!result.equals(bmpRotated))
                result.recycle();
        }
        Bitmap bmpResized = null;
        try {
            bmpResized = Bitmap.createScaledBitmap(bmpRotated, (int) (bmpRotated.getWidth() * matrixScale), (int) (bmpRotated.getHeight() * matrixScale), true);
        } catch (Exception e) {
            bmpResized = null;
            Logger.error(e);
            e.printStackTrace();
        } finally {
            // createScaledBitmap may return the source itself when the size is unchanged
            if (bmpRotated != bmpResized)
                bmpRotated.recycle();
        }
        return bmpResized;
    }
    private void calcParts(int size) {
        File photoFile = new File(uri.getPath());
        // A 25000-byte file with 10240-byte parts gives 24999 / 10240 = 2, plus 1, so 3 parts; a
        // 20480-byte file gives 2.
        partsCount = (int) (photoFile.length() - 1) / size + 1;
        partsSize = size;
    }
    void incReceivedParts() {
        // Called after each part is accepted, moving getNextParts to the next slice.
        receivedParts++;
    }
}
