/*
 * Keeps a short list of community splash logo paths in shared preferences under "splashlogo", and
 * mirrors each logo into a "splashlogo" folder under the app's files directory. queryCommunityInfo
 * picks a server query by app mode. Each query's response handler rebuilds the stored JSON array
 * and calls downSplashlogo for every logo it keeps. existsSplashlogo later reads that array back
 * and reports whether any listed logo has reached disk, so it turns true only after a successful
 * query and a finished download. Checks and downloads both build the same domain-plus-path URL, so
 * the derived file names match.
 */
package com.velvivex.itofoolibrary;

import android.text.TextUtils;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.network.DownloadFile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashlogoHelper {
    /**
     * Single shared instance, created when the class loads; callers reach it through getInstance.
     */
    protected static SplashlogoHelper sInstance = new SplashlogoHelper();

    /**
     * Upper bound on how many logos the guardian-care query stores and downloads per response.
     */
    public static final int LOGO_MAX = 2;

    public static SplashlogoHelper getInstance() {
        return sInstance;
    }

    /**
     * Returns true as soon as one listed logo file exists. A missing or empty preference, an
     * unparsable array, or no matching file on disk gives false.
     */
    public boolean existsSplashlogo() {
        String splashlogo_json = SPUtility.getString("splashlogo");
        if (!TextUtils.isEmpty(splashlogo_json)) {
            try {
                JSONArray logos = new JSONArray(splashlogo_json);
                if (logos.length() > 0) {
                    for (int i = 0; i < logos.length(); i++) {
                        // Entries are stored as server-relative paths, so the domain prefix is
                        // added the same way the query handlers add it before downloading, which
                        // keeps the derived file name identical.
                        String url = Network.getInstance().getDomainSSLService() + logos.optString(i);
                        String file = ImageUtility.getFileNameByUrl(url);

                        File file_folder = new File(BaseApplication.sharedApplication().getFilesDir() + File.separator + "splashlogo");
                        // Creates the folder as a side effect even though this method only checks.
                        if (!file_folder.exists()) file_folder.mkdirs();
                        File file_path = new File(file_folder.getPath(), file);
                        if (file_path.exists()) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                // A corrupt preference value is logged and treated as no logo.
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Downloads one logo unless a file with the name derived from its URL is already in the
     * splashlogo folder, so repeated queries for the same path fetch it only once.
     */
    public void downSplashlogo(String url) {
        // Accepts either a relative path or a full URL; anything not starting with "http" gets the
        // domain prefix.
        if (!url.startsWith("http")) {
            url = Network.getInstance().getDomainSSLService() + url;
        }
        String file = ImageUtility.getFileNameByUrl(url);

        File file_folder = new File(BaseApplication.sharedApplication().getFilesDir() + File.separator + "splashlogo");
        if (!file_folder.exists()) file_folder.mkdirs();
        File file_path = new File(file_folder.getPath(), file);
        if (file_path.exists()) {
            return;
        }

        // Errors and progress are ignored. A failed download leaves the folder unchanged, so
        // existsSplashlogo keeps returning false for that logo until a later query retries.
        DownloadFile.startDownload(url, false, new DownloadFile.IDownloadFileHandler() {
            @Override
            public void downloadFileError(DownloadFile.DownloadError error) {
            }

            @Override
            public void downloadFinished(String filePath, String fileName) {
                File image_file = new File(filePath);
                File folder = new File(BaseApplication.sharedApplication().getFilesDir() + File.separator + "splashlogo");
                if (!folder.exists()) folder.mkdirs();
                // The downloaded file is copied into the splashlogo folder, which is where
                // existsSplashlogo looks.
                ImageUtility.copyFileToNewFile(image_file, folder, fileName);
            }

            @Override
            public void downloadFile(long totalBytes, long totalFileSize) {
            }
        });
    }

    /**
     * In guardian-care mode every community from the baby list is looked up; otherwise only the
     * selected community is queried.
     */
    public void queryCommunityInfo() {
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            queryCommunityGuardianCare();
        } else {
            queryCommunityToddlerCare();
        }
    }

    public void queryCommunityGuardianCare() {
        ArrayList<Integer> communityIDArray = BabyList.getInstance().getAllCommunityIds();
        // With no communities no request is sent, and the stored list stays as it was.
        if (communityIDArray.size() == 0)
            return;

        DailyList.queryKindergartenInfo(TextUtils.join(",", communityIDArray),
                new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long nxTag, String json_string, int errorCode) {
                        // On a nonzero error code the stored list is kept unchanged.
                        if (errorCode == 0) {
                            JSONArray logos = new JSONArray();

                            JSONObject json_root = Network.parseJSONObject(json_string);
                            JSONArray json_communities = json_root.optJSONArray("communities");
                            if (json_communities != null) {
                                int iDownLoadCount = 0;
                                for (int i = 0; i < json_communities.length(); i++) {
                                    JSONObject json_community = json_communities.optJSONObject(i);
                                    // Missing community objects and empty logos are skipped
                                    // without counting toward LOGO_MAX.
                                    if (json_community == null) continue;

                                    String splashlogo = json_community.optString("splashlogo");
                                    if (TextUtils.isEmpty(splashlogo)) continue;

                                    iDownLoadCount++;
                                    // The counter rises before the check. With three communities
                                    // carrying logos, the counts run 1, 2, 3 and the third breaks
                                    // out of the loop, so two logos are kept.
                                    if (iDownLoadCount> LOGO_MAX) break;

                                    logos.put(splashlogo);

                                    String url = Network.getInstance().getDomainSSLService() + splashlogo;
                                    downSplashlogo(url);
                                }
                            }
                            // An empty result removes the key, which makes existsSplashlogo return
                            // false even if old files remain on disk.
                            if (logos.length() > 0) {
                                SPUtility.putString("splashlogo", logos.toString());
                            } else {
                                SPUtility.remove("splashlogo");
                            }
                        }
                    }
                });
    }

    public void queryCommunityToddlerCare() {
        JSONObject json_data = new JSONObject();
        try {
            json_data.put("query", "info");

            // If no community is selected (stored 0 or absent), no request is sent.
            int iCommunityID = SPUtility.getInt("selectedCommunityid", 0);
            if (iCommunityID == 0)
                return;

            JSONArray communities = new JSONArray();
            communities.put(iCommunityID);
            json_data.put("communityid", communities);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts a QUERYCOMMUNITY request whose body asks for "info" on a one-element community id
        // array.
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYCOMMUNITY.getCommand(),
                "kidsrun/service", json_data,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long nxTag, String opToken, JSONObject result, int errorCode) {
                        if (errorCode == 0) {
                            JSONArray logos = new JSONArray();

                            JSONArray communities = Network.parseJSONArrayValue(result, "communities");
                            // Only the first returned community is read, matching the single id
                            // sent.
                            JSONObject community = communities.optJSONObject(0);
                            if (community != null) {
                                JSONObject data = community.optJSONObject("info");
                                if (data != null) {
                                    String splashlogo = data.optString("splashlogo");
                                    if (!TextUtils.isEmpty(splashlogo)) {
                                        logos.put(splashlogo);
                                        String url = Network.getInstance().getDomainSSLService() + splashlogo;
                                        downSplashlogo(url);
                                    }
                                }
                            }

                            // Same rule as the guardian-care path: the one logo is stored, or the
                            // key is removed.
                            if (logos.length() > 0) {
                                SPUtility.putString("splashlogo", logos.toString());
                            } else {
                                SPUtility.remove("splashlogo");
                            }
                        }
                    }
                });
    }
}
