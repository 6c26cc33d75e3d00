/*
 * Uploads a file as a multipart form POST to the IM gateway at
 * /im/{category}/accessory/{id}/{filename}/, together with a JSON description that includes the
 * file size taken from the content resolver. On a successful response the form object copies the
 * file to a location built from the returned "url", and then the caller's callback runs. Two
 * helpers build a timestamped upload file name and read a content URI's size.
 */
package com.velvivex.itofoolibrary.im;

import android.database.Cursor;
import android.net.Uri;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IMAccessory {

    /**
     * URL pieces; the placeholders are filled in by plain String.replace with the raw values.
     */
    protected static final String PROTOCOL_IM = "/im";
    protected static final String IM_URL_FORMATTER = "/{category}/accessory/{id}/{filename}/";
    protected static final String CATEGORY_Variable = "{category}";
    protected static final String ID_Variable = "{id}";
    protected static final String FILENAME_Variable = "{filename}";

    /**
     * Values for the {category} placeholder.
     */
    protected static final String CATEGORY_USER = "user";
    protected static final String CATEGORY_GROUP = "group";

    /**
     * Returns the task id from Network; the caller's callback gets each result, whatever its
     * status.
     */
    public static long uploadAccessory(final String aMimeType, final String filePath, final String aCategory, final String aId, final String aFileName, final Network.OnJsonResult aCallback) {
        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLGateway());
        sb.append(PROTOCOL_IM);

        String strURL = IM_URL_FORMATTER + "";
        strURL = strURL.replace(CATEGORY_Variable, aCategory);
        strURL = strURL.replace(ID_Variable, aId);
        strURL = strURL.replace(FILENAME_Variable, aFileName);
        // For example category "group", id "g1" and file "a.jpg" give gateway +
        // "/im/group/accessory/g1/a.jpg/". The values are not encoded, so a "/" inside one adds
        // path segments.
        sb.append(strURL);
        final JSONObject objContent = new JSONObject();

        try {
            objContent.put("content-type", aMimeType);
            // getAccessoryFileSize returns 0 when the size cannot be resolved, so content-length
            // is 0 in that case.
            objContent.put("content-length", getAccessoryFileSize(filePath));
            objContent.put("category", aCategory);
            objContent.put("id", aId);
            objContent.put("filename", aFileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> files = new HashMap<String, Object>();

        final Network.FormFileInputStreamObject formObject;
        // Image types go through FormPhotoObject and all other types through a plain stream
        // object; both report form field "file", the given file name and the given MIME type.
        if (aMimeType.startsWith("image/")) {
            formObject = new Network.FormPhotoObject(filePath) {

                @Override
                public String getName() {
                    return "file";
                }

                @Override
                public String getFileName() {
                    return aFileName;
                }

                @Override
                public String getMimeType() {
                    return aMimeType;
                }
            };
        } else {
            formObject = new Network.FormFileInputStreamObject(filePath) {

                @Override
                public String getName() {
                    return "file";
                }

                @Override
                public String getFileName() {
                    return aFileName;
                }

                @Override
                public String getMimeType() {
                    return aMimeType;
                }
            };
        }
        // The map key matches the "file" name that the form object returns.
        files.put("file", formObject);
        long taskID = Network.getInstance().jsonMethodFormPost(null, sb.toString(), null, null, objContent, files, new Network.OnJsonResult() {

            @Override
            public void onJsonResult(long taskId, String response, int statusCode) {
                // Status 0 is treated as success; only then is the returned "url" used as the copy
                // target.
                if (statusCode == 0) {
                    final JSONObject res = Network.parseJSONObject(response);
                    final String imageUrl = res.optString("url");
                    formObject.copyTo(BabyUtility.formatPhotoUrl(imageUrl));
                }
                // The callback runs after the copy on success, and also on failure; a null
                // callback is allowed.
                if (aCallback != null) {
                    aCallback.onJsonResult(taskId, response, statusCode);

                }
            }
        });
        return taskID;
    }

    /**
     * The URI is resolved to a path and the name after the last '/' is kept. If it has a dot, all
     * parts before the last dot are joined without their dots, then "_", the current millis and
     * the extension are added, with images forced to ".jpg". For example "my.photo.png" with
     * "image/png" gives "myphoto_<millis>.jpg", and "clip.mp4" with "video/mp4" gives
     * "clip_<millis>.mp4". A name without a dot is returned unchanged.
     */
    public static String generateAccessoryFileName(final String fileUri, final String aMimeType) {
        final String filePath = VideoCapture.getPath(BaseApplication.sharedApplication(), Uri.parse(fileUri));
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        final String[] splitsNames = fileName.split("\\.");
        if (splitsNames.length >= 2) {
            String newName = "";
            for (int i = 0; i < splitsNames.length - 1; i++) {
                newName += splitsNames[i];
            }
            if (aMimeType.contains("image/")) {
                //image
                return newName + "_" + new GregorianCalendar().getTimeInMillis() + ".jpg";
            } else {
                return newName + "_" + new GregorianCalendar().getTimeInMillis() + "." + splitsNames[splitsNames.length - 1];
            }
        }
        return fileName;
    }

    /**
     * Reads the "_size" column of the first row the content resolver returns; the result stays 0
     * when there is no cursor or no row. The finally block closes the cursor even when
     * getColumnIndexOrThrow throws.
     */
    public static long getAccessoryFileSize(final String fileUri) {
        long result = 0;
        final BaseApplication application = BaseApplication.sharedApplication();
        Cursor cursor = null;
        final String column = "_size";
        final String[] projection = {column};

        try {
            cursor = application.getContentResolver().query(Uri.parse(fileUri), projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getLong(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

}
