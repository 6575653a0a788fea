package app.archive;

// 应用更新信息实体类
public final class AppUpdateInfo {

    // 版本名
    public String versionName;
    // 发布说明
    public String releaseNotes;
    // 版本号
    public int versionCode;

}
