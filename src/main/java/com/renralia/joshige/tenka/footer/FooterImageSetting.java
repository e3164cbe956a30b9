/*
 * Holds one footer image record, a stored file name and an update timestamp, and turns them into
 * usable strings. getFileName yields a full image URL, getBaseFileName a bare name from the raw
 * value, and getDatetimeParam a query suffix built from the timestamp. The separator in that
 * suffix depends on the URL that getFileName returns, so both fields feed it.
 */
package com.renralia.joshige.tenka.footer;

import android.net.Uri;

import com.renralia.joshige.tenka.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class FooterImageSetting {
    private String fileName;
    private String updateAt;

    public String getFileName() {
        if (StringUtils.isEmpty(fileName)) {
            return "";
        }

        // Values already starting with "http" (so "https" too) are taken as full URLs; anything
        // else, e.g. "foot.png", becomes getImgUrl() + "foot.png".
        if (fileName.startsWith("http")) {
            return fileName;
        }

        return App.getEnvironmentHelper().getImgUrl() + fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Reads the raw stored name, not the prefixed one. Example: "img/foot.png" gives "foot". With
     * no dot in the file's own name, or only a leading dot, the raw value comes back unchanged,
     * path included.
     */
    public String getBaseFileName() {
        if (StringUtils.isEmpty(this.fileName)) {
            return "";
        }

        int start = this.fileName.lastIndexOf('/');
        int end = this.fileName.lastIndexOf('.');

        if (end == -1 || end < start) {
            return this.fileName;
        } else if(end == 0) {
            return this.fileName;
        }

        return this.fileName.substring(start + 1, end);
    }

    public String getUpdateAt() {
        if (StringUtils.isEmpty(updateAt)) {
            return "";
        }

        return updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public String getDatetimeParam() {
        if (StringUtils.isEmpty(getUpdateAt())) {
            return "";
        }

        String param = "";

        // Parsing is strict and uses the device's default time zone, so the millisecond value
        // depends on it; a value that doesn't match the pattern, such as one with slashes, leaves
        // param empty and the method returns "".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);

        try {
            Date date = format.parse(getUpdateAt());
            param = "datatime=" + date.getTime();
        } catch (ParseException e) {}

        if (!StringUtils.isEmpty(param)) {
            param = getAddParamKey(getFileName()) + param;
        }

        return param;
    }

    private String getAddParamKey(String fileName) {
        // Returns "&" when the URL already carries a query, e.g. "foot.png?v=1", otherwise "?", so
        // the suffix can be appended directly.
        Uri uri = Uri.parse(fileName);
        String query = uri.getQuery();

        if (query != null) {
            return "&";
        } else {
            return "?";
        }
    }
}
