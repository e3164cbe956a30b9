/*
 * Downloads a list of resources in the background and answers with a one-element JSON array
 * holding a status code: 0 for success, 1 for failure, 2 for an empty list. Every outcome goes
 * through onCompleted with that status in the response data, never through onError. The task
 * processes entries in list order and reports back from onPostExecute.
 */
package com.renralia.joshige.tenka.webapi;

import android.os.AsyncTask;

import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;
import com.renralia.joshige.tenka.download.DLSetting;
import com.renralia.joshige.tenka.download.ResourceDownloader;
import com.renralia.joshige.tenka.task.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * リソースダウンロードサービス
 *
 * @access public
 */
public class ResourceDownloadService extends BaseService {

    /**
     * Status codeの定義
     */
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    private static final int PARAMETER_ERROR = 2;

    /**
     * ダウンロードファイルリスト
     */
    private JSONArray fileList = new JSONArray();

    public ResourceDownloadService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        this.setFileList(dto);
    }
    /**
     * メイン処理
     *
     */
    public void run() {

        // パラメータが無いか0だった場合はエラーを返す
        if (this.fileList.length() <= 0) {
            // Only an empty array lands here, since a missing fileList already made getJSONArray
            // throw in the constructor; this reply is sent synchronously.
            this.addParams(getParam(PARAMETER_ERROR));
            this.onCompleted();

        } else {
            // The array is passed as the task's single argument and read back as fileList[0] in
            // doInBackground.
            TaskExecutor.execute(this.getTask(), new JSONArray[]{this.fileList});
        }
    }

    private void setFileList(WebDTO dto) throws Exception {
        this.fileList = dto.getParams().getJSONArray("fileList");
    }

    private AsyncTask<JSONArray, Integer, Boolean> getTask() {
        return new AsyncTask<JSONArray, Integer, Boolean>() {
            protected Boolean doInBackground(JSONArray... fileList) {
                try {
                    JSONArray jsonArray = fileList[0];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each entry needs a path string and a long version; a bad entry throws
                        // and stops the loop.
                        DLSetting dlSetting = new DLSetting(jsonObject.getString("path"), jsonObject.getLong("version"));

                        ResourceDownloader downloader = new ResourceDownloader(dlSetting);
                        downloader.downloadIfNeededAfterCheckManagementFile();
                    }

                    return true;
                } catch (Exception e) {
                    // Entries handled before the exception are not undone here, yet the whole call
                    // reports FAILED.
                    return false;
                }
            }

            // AsyncTask runs onPostExecute on the main thread, so the response is added and
            // onCompleted is called there.
            protected void onPostExecute(Boolean result) {
                if (result) {
                    ResourceDownloadService.this.addParams(getParam(SUCCESS));
                } else {
                    ResourceDownloadService.this.addParams(getParam(FAILED));
                }
                ResourceDownloadService.this.onCompleted();
            }

        };
    }

    private JSONArray getParam(int status) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", status);
            jsonArray.put(jsonObject);
            return jsonArray;
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
