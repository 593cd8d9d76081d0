// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.log.api;

import java.util.Date;

/** One entry of the app's operation log. ILogService.addLog fills the user and the time. */
public class AppLogInfo {

    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private long userID;
    private Date opTime;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
