/*
 * Connects the home-control event bus to an OpenSprinkler irrigation controller over HTTP, and
 * every five minutes turns recent rain-sensor readings into a rain delay on the controller. The
 * container injects data access, event admin, scheduler and connection settings through the
 * setters, then calls init. init opens the connection, fills two caches (actuators bound to this
 * hardware id, and rain-sensor device ids), starts the repeating rain job and publishes the
 * current station states. handleEvent switches stations for actuator requests and rebuilds both
 * caches on configuration changes, and destroy unschedules the job and closes the connection.
 * Station ids are 1-based here and are shifted to the library's 0-based index before each library
 * call.
 */
package at.wellaza.homer.hwabstraction.opensprinkler;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.common.util.PropertyUtil;
import at.wellaza.homer.hwabstraction.opensprinkler.util.OpenSprinklerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jonathangiles.opensprinkler.OpenSprinkler;
import net.jonathangiles.opensprinkler.OpenSprinklerFactory;

import org.apache.karaf.scheduler.ScheduleOptions;
import org.apache.karaf.scheduler.Scheduler;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Also implements OpenSprinkler itself, so callers can use this object in place of the connection;
 * each delegating method checks for a missing connection and returns false or 0 instead of calling
 * through.
 */
public class OpenSprinklerHardware implements EventHandler, OpenSprinkler {

    private static final Logger log = Logger.getLogger(OpenSprinklerHardware.class);

    /**
     * Used by setHardwareId when the configured value cannot be parsed.
     */
    private static final long DEFAULT_HARDWARE_ID = 1234567890;

    /**
     * The job is registered under this name so unscheduleRainProcessor can remove it by the same
     * name.
     */
    private static final String SCHEDULER_NAME_RAIN_PROCESSING = "rain-processing-trigger";

    /**
     * Null before init, after a failed init and after destroy; the public delegating methods test
     * for null before use.
     */
    private OpenSprinkler openSprinkler;

    private String url;
    private String password;
    /**
     * Only actuators whose DEVICE_HARDWAREID meta value equals this id are cached, reported or
     * switched.
     */
    private Long hardwareId;
    /**
     * Pushed to the connection in init; setStations only accepts 1 to 56.
     */
    private int numberOfStations = 8;

    private DataAccess dataAccess;
    private EventAdmin eventAdmin;
    private Scheduler scheduler;

    /**
     * Both caches are locked on the list itself, because the scheduler thread reads the rain cache
     * while configuration events rebuild it.
     */
    private final List<DBDevice> deviceCache = new ArrayList<>();
    private final List<Integer> rainSensorCache = new ArrayList<>();

    public OpenSprinklerHardware() {
        log.info("Initializing " + getClass().getSimpleName());
    }

    public void init() {
        log.info("Starting " + getClass().getSimpleName());

        openSprinkler = OpenSprinklerFactory.newHttpConnection(url, password);

        // Without a connection the whole bundle is stopped and init returns before any cache or
        // job is set up.
        if (openSprinkler == null) {
            log.error("Error while initializing connection to OpenSprinkler");
            stopSafe();
            return;
        }

        openSprinkler.setNumberOfStations(numberOfStations);

        log.debug("Loading device cache");
        // The caches are filled before the job is scheduled because the job starts immediately and
        // reads the rain sensor cache on its first run.
        updateDeviceCache();

        log.debug("Loading rain sensor cache");
        updateRainSensorCache();

        scheduleRainProcessor();

        log.debug("Updating device status");
        updateDeviceStatus();

        log.info("Connected to OpenSprinkler device (" + url + ")");
        // Logged with 1-based station numbers, while the library is queried with the 0-based
        // index.
        for(int stationId = 1;stationId <= openSprinkler.getNumberOfStations();stationId++) {
            log.info("Status for Station " + stationId + " is '" + (openSprinkler.isStationOpen(stationId - 1) ? "opened" : "closed") + "'");
        }
    }

    /**
     * Treats each rain sensor's data2 as a running total: over the last calculationPeriod seconds
     * it sums the differences between consecutive non-negative readings. Example: readings 3.0,
     * 3.4, -1, 3.9 give 0.4 + 0.5 = 0.9. Per-device totals are combined by
     * OpenSprinklerUtil.average, scaled to one hour and mapped to a RainType. Returns null for a
     * non-positive period.
     */
    private RainType calculatePrecipitation(int calculationPeriod) {
        if (calculationPeriod <= 0) {
            return null;
        }

        Map<Integer, Double> deviceAmounts = new HashMap<>();
        synchronized (rainSensorCache) {
            for (Integer deviceId : rainSensorCache) {
                List<DBMessage> messages = dataAccess.getMessagesBetweenByDeviceId(DateTime
                        .now().minusSeconds(calculationPeriod).getMillis(), DateTime
                        .now().getMillis(), deviceId);

                if (messages != null && messages.size() > 0) {
                    double deviceLastValue = -1.0d;
                    double deviceAmount = 0.0d;

                    for (DBMessage message : messages) {
                        // A negative reading is skipped without resetting the baseline, so the
                        // next valid reading is compared with the last valid one.
                        if (message.getData2() >= 0) {
                            if (deviceLastValue >= 0) {
                                // A reading lower than the previous one adds a negative
                                // difference; 5.0 followed by 1.0 subtracts 4.0.
                                deviceAmount += (message.getData2() - deviceLastValue);
                            }

                            deviceLastValue = message.getData2();
                        }
                    }

                    // Sensors whose total did not rise are left out of the average.
                    if (deviceAmount > 0) {
                        deviceAmounts.put(deviceId, deviceAmount);
                    }
                }
            }
        }

        // Computed in integer arithmetic before widening: 3600 / 600 gives 6, while a period that
        // does not divide 3600 is truncated, e.g. 3600 / 700 gives 5.
        double factor = (60 * 60) / calculationPeriod;
        double totalRainAmount = OpenSprinklerUtil.average(deviceAmounts.values());
        double totalRainAmountHour = totalRainAmount * factor;

        log.debug("Amount over the last " + calculationPeriod + " seconds: " + totalRainAmount);
        log.debug("Amount projected to an hour: " + totalRainAmountHour);

        // Hourly bands: above 0 and below 2.5 is light, 2.5 to below 10 moderate, 10 to below 50
        // heavy, 50 or more violent; any value not above zero falls through to NONE. Example: 0.9
        // over 600 seconds times 6 is 5.4, so MODERATE.
        if (totalRainAmountHour > 0.0d && totalRainAmountHour < 2.5) {
            return RainType.LIGHT;
        } else if (totalRainAmountHour >= 2.5 && totalRainAmountHour < 10.0) {
            return RainType.MODERATE;
        } else if (totalRainAmountHour >= 10.0 && totalRainAmountHour < 50.0) {
            return RainType.HEAVY;
        } else if (totalRainAmountHour >= 50.0) {
            return RainType.VIOLENT;
        }

        return RainType.NONE;
    }

    /**
     * Runs the rain check now and then every 300 seconds with no end, each run looking back 600
     * seconds, so consecutive windows overlap by five minutes; runs are not allowed to overlap in
     * time.
     */
    private void scheduleRainProcessor() {
        int period = 60 * 5;
        int calculationPeriodShort = 60 * 10; // 10 minutes

        try {
            ScheduleOptions scheduleOptions = scheduler.NOW(-1, period);
            scheduleOptions.name(SCHEDULER_NAME_RAIN_PROCESSING);
            scheduleOptions.canRunConcurrently(false);

            scheduler.schedule(new  Runnable() {
                @Override
                public void run() {
                    try {
                        // The period is positive, so rainType is never null here.
                        RainType rainType = calculatePrecipitation(calculationPeriodShort);
                        int rainDelayInHours = 0;
                        // NONE leaves the delay at zero hours, so no delay is set.
                        switch (rainType) {
                            case LIGHT:
                                rainDelayInHours = 2;
                                break;
                            case MODERATE:
                                rainDelayInHours = 4;
                                break;
                            case HEAVY:
                                rainDelayInHours = 8;
                                break;
                            case VIOLENT:
                                rainDelayInHours = 12;
                                break;

                        }

                        // An active delay is neither extended nor shortened, and no rain never
                        // clears one; only a run with rain and no current delay sets a new one.
                        boolean rainDelayAlreadySet = openSprinkler.isRainDelay();

                        if (rainDelayInHours > 0 && !rainDelayAlreadySet) {
                            log.debug("Set rain delay for '" + rainDelayInHours + "' hours");
                            openSprinkler.setRainDelay(rainDelayInHours);
                        } else if (rainDelayInHours > 0 && rainDelayAlreadySet) {
                            log.debug("Rain delay already in effect");
                        }
                    } catch (Throwable ex) {
                        log.error("Error executing recalculation", ex);
                    }
                }
            }, scheduleOptions);
        } catch (Throwable ex) {
            log.error("Error scheduling rain processor", ex);
        }

    }

    private void unscheduleRainProcessor() {
        scheduler.unschedule(SCHEDULER_NAME_RAIN_PROCESSING);
    }

    /**
     * The job is removed before the connection is closed, so later runs do not use the connection
     * while it is shut down.
     */
    public void destroy() {
        log.info("Stopping " + getClass().getSimpleName());

        unscheduleRainProcessor();

        if (openSprinkler != null) {
            openSprinkler.closeConnection();
        }

        // After this the delegating methods fall back to their defaults.
        openSprinkler = null;
    }

	/*
     * (non-Javadoc)
	 *
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
    public void handleEvent(Event event) {
        // Errors from any check below, including casting or reading event properties, are caught
        // at the end and logged.
        try {
            if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_REQUEST)) {

                DBDevice device = (DBDevice) event.getProperty(EventProperties.DEVICE.name());
                DeviceMessageType deviceMessageType =
                        (DeviceMessageType) event.getProperty(EventProperties.DEVICE_MESSAGE_TYPE.name());

                // Requests pass only if the device is an actuator, uses the UNSPECIFIED protocol,
                // has a hardware id, is a switch and its hardware id equals this instance's.
                if (!device.getType().getCategoryType().equals(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR)) {
                    return;
                }

                log.debug("Actuator request: " + device);

                if (!DeviceProtocol.UNSPECIFIED.equals(device.getProtocol())) {
                    log.debug("Device protocol '" + device.getProtocol() + "' not supported!");
                    return;
                }

                if (!device.hasMetaValue(MetaKey.DEVICE_HARDWAREID)) {
                    log.debug("Actuator with id " + device.getId() + " has no hardware id!");
                    return;
                }

                if (DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH.equals(device.getType())) {

                    // Any message type other than SWITCH_ON is treated as a request to close.
                    boolean on = DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON.equals(deviceMessageType);

                    if (hardwareId.equals(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID))) {
                        // A missing or out-of-range second hardware id switches every station;
                        // with 8 stations, a value of 9 switches all of them.
                        if (device.hasMetaValue(MetaKey.DEVICE_HARDWAREID2) &&
                                isValidStation(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID2).intValue())) {

                            int hardwareId2 = device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID2).intValue();

                            if (on) {
                                log.debug("Set station " + hardwareId2 + " to opened");
                                openSprinkler.openStation(hardwareId2 - 1);
                             } else {
                                log.debug("Set station " + hardwareId2 + " to closed");
                                openSprinkler.closeStation(hardwareId2 - 1);
                            }
                        } else {
                            if (on) {
                                log.debug("Set all stations to opened");
                                openSprinkler.openAllStations();
                            } else {
                                log.debug("Set all stations to closed");
                                openSprinkler.closeAllStations();
                            }
                        }

                        // After switching, the request type is posted back as a device message for
                        // this device.
                        sendDeviceMessage(device, deviceMessageType);
                    } else {
                        log.debug("Hardware id doesn't match '" + hardwareId + "'");
                    }
                } else {
                    log.debug("Device type '" + device.getType().name() + "' not supported!");
                    return;
                }
            } else if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
                log.debug("Reloading device cache");
                updateDeviceCache();

                log.debug("Reloading rain sensor cache");
                updateRainSensorCache();

                updateDeviceStatus();
            }
        } catch (Throwable ex) {
            log.error("Error while processing incoming event", ex);
        }
    }

    /**
     * Sends the message without data values.
     */
    private void sendDeviceMessage(DBDevice device, DeviceMessageType deviceMessageType) {
        sendDeviceMessage(device, deviceMessageType, null, null);
    }

    /**
     * data1 and data2 stay unset when null. postEvent delivers asynchronously, so this returns
     * without waiting for handlers.
     */
    private void sendDeviceMessage(DBDevice device, DeviceMessageType deviceMessageType, Double data1, Double data2) {
        log.debug("Sending device message");
        DBMessage message = new DBMessage();
        message.setDeviceId(device.getId());
        message.setMessageType(deviceMessageType);
        message.setTimestamp(System.currentTimeMillis());
        message.setBatteryStatus(BatteryStatus.NO_CONDITION_DETECTED);
        if (data1 != null) {
            message.setData1(data1);
        }
        if (data2 != null) {
            message.setData2(data2);
        }
        Event event = EventBuilder.createDeviceMessageEvent(message);
        eventAdmin.postEvent(event);
    }

    /**
     * Clears and reloads while holding the lock, so readers never see a partly built list; the
     * database query runs inside the lock.
     */
    private void updateDeviceCache() {
        synchronized (deviceCache) {
            deviceCache.clear();

            List<DBDevice> devices = dataAccess.getDevicesByDeviceProtocolAndDeviceCategoryType(
                    DeviceProtocol.UNSPECIFIED,
                    DeviceCategoryType.MDC_AI_TYPE_ACTUATOR);

            for(DBDevice device : devices) {
                if (device.hasMetaValue(MetaKey.DEVICE_HARDWAREID) &&
                        hardwareId.equals(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID))) {
                    deviceCache.add(device);
                }
            }

            log.debug("Devices in cache: " + deviceCache.size());
        }
    }

    /**
     * Stores only device ids; the rain job uses them to query each sensor's messages.
     */
    private void updateRainSensorCache() {
        synchronized (rainSensorCache) {
            rainSensorCache.clear();

            List<DBDevice> devices = dataAccess.getDevicesByDeviceType(DeviceType.MDC_AI_TYPE_SENSOR_WEATHER_RAIN);

            for(DBDevice device : devices) {
                rainSensorCache.add(device.getId());
            }

            log.debug("Devices in rain sensor cache: " + rainSensorCache.size());
        }
    }

    /**
     * Only cached actuators that have both hardware ids, match this hardware id and point at a
     * valid station are reported. Devices without a second hardware id, which switch all stations,
     * get no status update.
     */
    private void updateDeviceStatus() {
        synchronized (deviceCache) {
            for(DBDevice dbDevice : deviceCache) {
                if (dbDevice.isCategoryType(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR) &&
                        dbDevice.hasMetaValue(MetaKey.DEVICE_HARDWAREID) &&
                        dbDevice.hasMetaValue(MetaKey.DEVICE_HARDWAREID2) &&
                        hardwareId.equals(dbDevice.getLongMetaValue(MetaKey.DEVICE_HARDWAREID)) &&
                        (!dbDevice.hasMetaValue(MetaKey.DEVICE_HARDWAREID2) ||
                                isValidStation(dbDevice.getLongMetaValue(MetaKey.DEVICE_HARDWAREID2).intValue()))) {

                    int station = dbDevice.getLongMetaValue(MetaKey.DEVICE_HARDWAREID2).intValue();

                    if (dbDevice.isType(DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH)) {
                        // Goes through this class's isStationOpen, which takes the 1-based station
                        // number and returns false when there is no connection.
                        if (isStationOpen(station)) {
                            sendDeviceStatusUpdateMessage(dbDevice, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON);
                        } else {
                            sendDeviceStatusUpdateMessage(dbDevice, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF);
                        }
                    }

                }
            }
        }
    }

    /**
     * Unlike sendDeviceMessage, this posts a status-update event for the device rather than
     * storing a new message.
     */
    private void sendDeviceStatusUpdateMessage(DBDevice device, DeviceMessageType deviceMessageType) {
        log.debug("Sending device status update message");
        Event event = EventBuilder.createDeviceStatusUpdateEvent(device, deviceMessageType);
        eventAdmin.postEvent(event);
    }

    /**
     * Stops this bundle
     */
    private void stopSafe() {
        // Looks up the bundle that contains this class.
        stopSafe(FrameworkUtil.getBundle(this.getClass()));
    }

    /**
     * Stops the given bundle in a new thread
     *
     * @param bundle The bundle which shall be stopped
     */
    private void stopSafe(final Bundle bundle) {
        if(bundle == null) return;
        // Stopping runs on its own thread, so the caller returns without waiting for the stop to
        // finish.
        new Thread(){
            @Override
            public void run() {
                try {
                    bundle.stop();
                } catch (BundleException e) {
                    // ignore
                }
            }
        }.start();
    }

    /**
     * Accepts 1-based station numbers, e.g. 1 to 8 for 8 stations. Reads the connection directly,
     * so callers check for null first.
     */
    private boolean isValidStation(int stationId) {
        return stationId > 0 && stationId <= openSprinkler.getNumberOfStations();
    }

    /**
     * Keys are 1-based station numbers; with no connection the count is 0, but the loop still
     * calls the connection directly for every key it produces.
     */
    public Map<Integer, Boolean> getStationStatus() {
        Map<Integer, Boolean> result = new HashMap<Integer, Boolean>();
        for(int stationId=1; stationId <= getNumberOfStations(); stationId++) {
            result.put(stationId, openSprinkler.isStationOpen(stationId-1));
        }

        return result;
    }

    public final void setDataAccess(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    /**
     * <b>OSGi Lifecycle Method</b>
     * sets the EventAdmin
     *
     * @param eventAdmin EventAdmin
     */
    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    public final void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public final void setUrl(String url) {
        this.url = PropertyUtil.sanitizeValue(url);
    }

    public final void setPassword(String password) {
        this.password = PropertyUtil.sanitizeValue(password);
    }

    /**
     * A negative value is ignored and keeps the previous id; an unparseable or null value falls
     * back to DEFAULT_HARDWARE_ID.
     */
    public final void setHardwareId(String hardwareId) {

        try {
            Long lHardwareId = Long.parseLong(PropertyUtil.sanitizeValue(hardwareId));

            if (lHardwareId == null || lHardwareId < 0) {
                return;
            }

            this.hardwareId = lHardwareId;
        } catch(Throwable ex) {
            this.hardwareId = DEFAULT_HARDWARE_ID;
        }
    }

    /**
     * Values outside 1 to 56 are ignored. A valid value is stored for the next init and also
     * pushed to a live connection.
     */
    public void setStations(int numberOfStations) {
        if (numberOfStations > 0 && numberOfStations <= 56) {
            this.numberOfStations = numberOfStations;
            if (openSprinkler != null) {
                openSprinkler.setNumberOfStations(numberOfStations);
            }
        }
    }

    /**
     * Opens all station relays
     */
    @Override
    public void openAllStations() {
        if (openSprinkler != null) {
            openSprinkler.openAllStations();
        }
    }

    /**
     * Closes all station relays
     */
    @Override
    public void closeAllStations() {
        if (openSprinkler != null) {
            openSprinkler.closeAllStations();
        }
    }

    /**
     * Opens the station relay
     *
     * @param stationId
     */
    @Override
    public void openStation(int stationId) {
        // stationId is 1-based; invalid numbers are silently ignored.
        if (openSprinkler != null && isValidStation(stationId)) {
            openSprinkler.openStation(stationId-1);
        }
    }

    /**
     * Closes the station relay
     *
     * @param stationId
     */
    @Override
    public void closeStation(int stationId) {
        if (openSprinkler != null && isValidStation(stationId)) {
            openSprinkler.closeStation(stationId-1);
        }
    }

    /**
     * @param stationId
     * @return when true station is open, otherwise false
     */
    @Override
    public boolean isStationOpen(int stationId) {
        if (openSprinkler != null && isValidStation(stationId)) {
            return openSprinkler.isStationOpen(stationId-1);
        }

        return false;
    }

    @Override
    public boolean isRainDetected() {
        if (openSprinkler != null) {
            return openSprinkler.isRainDetected();
        }

        return false;
    }

    @Override
    public void clearRainDelay() {
        if (openSprinkler != null) {
            openSprinkler.clearRainDelay();
        }
    }

    @Override
    public boolean isRainDelay() {
        if (openSprinkler != null) {
            return openSprinkler.isRainDelay();
        }

        return false;
    }

    @Override
    public void setRainDelay(int hours) {
        if (openSprinkler != null) {
            openSprinkler.setRainDelay(hours);
        }
    }

    @Override
    public void closeConnection() {
        // Do nothing
    }

    @Override
    public int getNumberOfStations() {
        if (openSprinkler != null) {
            return openSprinkler.getNumberOfStations();
        }

        return 0;
    }

    @Override
    public void setNumberOfStations(int numberOfStations) {
        // Routed through setStations so the same 1 to 56 range check applies.
        setStations(numberOfStations);
    }

    /**
     * Ids run from 0 to 4 in order of increasing severity.
     */
    public static enum RainType {
        NONE(0),
        LIGHT(1),
        MODERATE(2),
        HEAVY(3),
        VIOLENT(4);

        private Integer id;

        private RainType(Integer id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Returns null when no constant has the id; a null id throws NullPointerException on
         * equals.
         */
        public static RainType getById(Integer id) {
            for (RainType e : values()) {
                if (id.equals(e.getId())) return e;
            }

            return null;
        }
    }
}
