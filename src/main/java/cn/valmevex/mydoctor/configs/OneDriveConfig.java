package cn.valmevex.mydoctor.configs;

/**
 * The OneDrive permissions the app asks for when it signs in.
 */
public class OneDriveConfig {
    public static final String[] SCOPES = {"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
}
