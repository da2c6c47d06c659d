/*
 * Parses two kinds of JSON response. praseResult maps the code, errInfo and data fields into a
 * WebpageUploadResult. filterNeedUploadFiles reads a data map from file names to ints and returns
 * absolute paths under the attachment image folder for entries whose value is 0. Both methods
 * return null when the JSON is malformed or a required key is missing, and paths are kept only
 * when the name resolves inside that folder.
 */
package com.mitara.notes.share.webpage;

import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.ToolsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static WebpageUploadResult praseResult(String jsonStringContent) {

        WebpageUploadResult result = new WebpageUploadResult();

        // getInt and getJSONObject throw JSONException when code, errInfo or data is absent, and
        // the whole result becomes null even if code was already set.
        try {
            JSONObject responseJsonObject = new JSONObject(jsonStringContent);

            int code = responseJsonObject.getInt("code");
            result.setCode(code);

            JSONObject errInfoOjb = responseJsonObject.getJSONObject("errInfo");
            // An empty errInfo object sets no ErrInfo. Otherwise only the first key the iterator
            // yields is kept, and any other keys are dropped.
            if(errInfoOjb.names()!=null && errInfoOjb.names().length() > 0){
                WebpageUploadResult.ErrInfo errInfo = new WebpageUploadResult.ErrInfo();

                Iterator<String> keys = errInfoOjb.keys();
                if(keys.hasNext()){
                    String key = keys.next();
                    errInfo.setErrCode(key);
                    errInfo.setErrString(errInfoOjb.getString(key));
                }
                result.setErrInfo(errInfo);
            }

            JSONObject dataObj = responseJsonObject.getJSONObject("data");
            // An empty data object sets no Data. A non-empty one must contain url, is_share and
            // id, or the whole parse fails.
            if(dataObj.names()!=null && dataObj.names().length() > 0){
                WebpageUploadResult.Data data = new WebpageUploadResult.Data();

                String url = dataObj.getString("url");
                data.setUrl(url);
                int is_share = dataObj.getInt("is_share");
                data.setIs_share(is_share);
                String id = dataObj.getString("id");
                data.setId(id);

                result.setData(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            result = null;
        }

        return result;

    }

    public static ArrayList<String> filterNeedUploadFiles(String jsonStringContent) {

        ArrayList<String> needUploadFiles = new ArrayList<String>();

        try {
            JSONObject datahObj = new JSONObject(jsonStringContent)
                    .getJSONObject("data");

            Iterator<String> iterator = datahObj.keys();
            while (iterator.hasNext()) {

                String key = iterator.next();

                // A value that cannot be read as an int throws and discards the entire list, not
                // just that entry.
                int value = datahObj.getInt(key);
                // A value of 0 marks a file to upload. For example, {"data":{"a.jpg":0,"b.jpg":1}}
                // gives [folder path + "/a.jpg"].
                if (value == 0) {
                    // Keys such as "../x" resolve outside the folder, so they are skipped and
                    // never added.
                    if (!isInsideFolder(ToolsUtil.getAttImageStorageFolder(), key)) {
                        NotesDebug.d("filterNeedUploadFiles: skip key: " + key);
                        continue;
                    }
                    // need upload file.
                    needUploadFiles.add(ToolsUtil
                            .getAttImageStorageFolder().getAbsolutePath()
                            + "/" + key);

                    NotesDebug.d("filterNeedUploadFiles:  Key: "
                            + ToolsUtil.getAttImageStorageFolder()
                            .getAbsolutePath() + "/" + key
                            + " value:" + value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            needUploadFiles = null;
        }

        return needUploadFiles;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved. The appended separator makes a
     * sibling such as "images2" fail against base "images", and an empty name, which resolves to
     * the folder itself, also fails. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, String name) {
        try {
            String base = folder.getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
