/**
 * One queued download. type picks the path: xmlFileType fetches one file directly, and any other
 * value hands the file list to a WebFiles thread. fName and timestamp are only read here.
 */
class DownloadFiles {

    final int iniFileType = 1;
    final int xmlFileType = 2;

    String fName;   // File to download
    int type;   // file type (1 = ini file, 2 = xml file)
    long timestamp;     // Indicate the timestamp when files are in queue

    DmHndl sDmHndl;     // The DM connection
    String sWebIP = ""; // WebServer IP address
    String sFileList = "";      // List of files to be downloaded
    String sPrepend = "";       // Prepend name to be put on files
    String sPath = "";          // Directory to copy the files
    String sServerPath = "";      // The Path of the file in server side

    String sNewUrl = "";        // The URL of the xml file to be downloaded
    String sXmlFName = "";      // The file name of the xml file
    String sLocalPath = "";     // The path to save the xml file to

    /**
     * fName is logged before anything is stored, so it should already be set for the log line to
     * name the entry.
     */
    void setIniFile(DmHndl hndl, String webIP, String fileList, String prepend, String path, String serverPath) {
        LogMgr.log(LogMgr.LogDebug, "Set IniFile: " + fName);
        this.sDmHndl = hndl;
        this.sWebIP = webIP;
        this.sFileList = fileList;
        this.sPrepend = prepend;
        this.sPath = path;
        this.sServerPath = serverPath;

        LogMgr.log(LogMgr.LogDebug, "Set IniFile\n"
            + "                            webIp: " + this.sWebIP + ";\n"
            + "                            fileList: " + this.sFileList + ";\n"
            + "                            prepend: " + this.sPrepend + ";\n"
            + "                            path: " + this.sPath + ";\n"
            + "                            server path: " + this.sServerPath
        );
    }

    void setXmlFile(String newUrl, String xmlFName, String localPath) {
        LogMgr.log(LogMgr.LogDebug, "Set download list: [" + fName + "]");
        this.sNewUrl = newUrl;
        this.sXmlFName = xmlFName;
        this.sLocalPath = localPath;
    }

    /**
     * The xml path runs on the calling thread and blocks it. The ini path starts a thread and
     * returns at once, so a later failure there is never reported back here.
     */
    void download() {
        if (type == xmlFileType) {
            LogMgr.log(LogMgr.LogTrace, "type - " + xmlFileType + ", name - " + fName);
            WebFiles.downloadFile(sNewUrl, sXmlFName, sLocalPath);
        }
        else {
            try {
                LogMgr.log(LogMgr.LogTrace, "Downloading:\n"
                    + "                            fileType: [" + iniFileType + "]\n"
                    + "                            fileName: [" + fName + "]");
                Thread t1 = new Thread(new WebFiles(sDmHndl, sWebIP, sFileList, sPrepend, sPath, sServerPath));
                t1.start();
            }
            catch (Exception e)
            {
                LogMgr.log(LogMgr.LogError, "download() exception " + e);
            }
        }
    }
}
