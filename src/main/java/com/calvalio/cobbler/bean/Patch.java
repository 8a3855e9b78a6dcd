/*
 * One patch entry: identity, expected file md5, download URL, priority, the class to instantiate
 * once loaded, and its local file.
 */
package com.calvalio.cobbler.bean;

import org.json.JSONObject;

import java.io.File;

/**
 * 补丁信息
 */
public class Patch {
    public String patchId;
    public String patchName;
    /**
     * 补丁文件的 md5
     */
    public String patchSign;
    public String downloadUrl;
    public boolean highPriority;
    public String patchesInfoImplClassFullName;
    /**
     * 补丁在本地的文件
     */
    public File localPath;

    public void setPatchName(String patchName) {
        this.patchName = patchName;
    }

    public void setPatchSign(String patchSign) {
        this.patchSign = patchSign;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPatchesInfoImplClassFullName(String patchesInfoImplClassFullName) {
        this.patchesInfoImplClassFullName = patchesInfoImplClassFullName;
    }

    /**
     * 补丁的本地文件为 dir 下的 patch.jar
     */
    public void buildLocalDir(File dir) {
        // The file name is fixed, so each patch needs its own directory or two patches would write
        // the same file.
        localPath = new File(dir, "patch.jar");
    }

    /**
     * Every field uses opt methods, so missing keys never throw: strings become empty and
     * highPriority false; localPath is left untouched.
     */
    public void parse(JSONObject json) {
        patchId = json.optString("patchId");
        patchName = json.optString("patchName");
        patchSign = json.optString("patchSign");
        downloadUrl = json.optString("downloadUrl");
        highPriority = json.optBoolean("highPriority");
        patchesInfoImplClassFullName = json.optString("patchesInfoImplClassFullName");
    }
}
