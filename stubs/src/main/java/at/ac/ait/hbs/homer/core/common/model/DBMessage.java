// Stand-in for the HOMER platform's DBMessage: the members this bundle calls and the getters the
// host stand-in's DataAccess filters by.
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;

public class DBMessage {

    private Integer deviceId;
    private DeviceMessageType messageType;
    private long timestamp;
    private BatteryStatus batteryStatus;
    private double data1;
    private double data2;

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(DeviceMessageType messageType) {
        this.messageType = messageType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setData1(double data1) {
        this.data1 = data1;
    }

    public double getData2() {
        return data2;
    }

    public void setData2(double data2) {
        this.data2 = data2;
    }

    @Override
    public String toString() {
        return "DBMessage[deviceId=" + deviceId + ", type=" + messageType + ", timestamp=" + timestamp
                + ", battery=" + batteryStatus + ", data1=" + data1 + ", data2=" + data2 + "]";
    }
}
