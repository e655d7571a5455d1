/*
 * Plain holder that pairs a date with a message string, with a getter and setter for each.
 */
package rallatra.topband.lib_ble.entity;

import java.util.Date;

public class EventBean {
    private Date mDate;
    private String mMsg;


    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String mMsg) {
        this.mMsg = mMsg;
    }
}
