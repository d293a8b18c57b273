// Stand-in for the HOMER platform's DataAccess service: only the members this bundle calls.
package at.ac.ait.hbs.homer.core.common;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;

import java.util.List;

public interface DataAccess {

    /**
     * The device's messages with a timestamp from 'from' to 'to' (milliseconds), oldest first.
     */
    List<DBMessage> getMessagesBetweenByDeviceId(long from, long to, Integer deviceId);

    List<DBDevice> getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol deviceProtocol,
            DeviceCategoryType deviceCategoryType);

    List<DBDevice> getDevicesByDeviceType(DeviceType deviceType);
}
