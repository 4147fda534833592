/*
 * Plain holder for the server's description of an update: the file, a type number, notes, and a
 * numeric and a display version. Every field has a getter and a setter and no logic. Each value is
 * stored exactly as set, with no checks, and the numbers default to 0.
 */
package org.peldevo.update;

/**
 * 服务器端APK版本信息，由 client/AppVersionInfo.json 填充
 */
public class ServerAPK_VersionInfo {
    private String UpdateFile;
    private int UpdateType;
    private String VersionAbout;
    private int VersionCode;
    private String VersionName;

    public String getUpdateFile() {
        return UpdateFile;
    }

    public void setUpdateFile(String updateFile) {
        UpdateFile = updateFile;
    }

    public int getUpdateType() {
        return UpdateType;
    }

    public void setUpdateType(int updateType) {
        UpdateType = updateType;
    }

    public String getVersionAbout() {
        return VersionAbout;
    }

    public void setVersionAbout(String versionAbout) {
        VersionAbout = versionAbout;
    }

    public int getVersionCode() {
        return VersionCode;
    }

    public void setVersionCode(int versionCode) {
        VersionCode = versionCode;
    }

    public String getVersionName() {
        return VersionName;
    }

    public void setVersionName(String versionName) {
        VersionName = versionName;
    }
}
