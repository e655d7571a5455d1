package rallatra.topband.lib_ble.entity;

/**
 * One row of per-cell voltage display, filled by RallaTraUtil.getBatteryInfo.
 */
public class BatteryInfoEntity {

    public String name;
    public String mv;//单体电池电量
    public int progressbar;//单体电量进度条
}
