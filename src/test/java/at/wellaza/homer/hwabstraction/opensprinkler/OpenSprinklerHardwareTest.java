/*
 * Drives OpenSprinklerHardware against a live ControllerStandIn HTTP server on loopback, with
 * DataAccess, EventAdmin and the Karaf Scheduler mocked by Mockito. setUp wires the hardware
 * through its setters. Each test then calls start, which fixes the switch lookup and runs init,
 * before it uses the hardware, and tearDown stops the server. Requests and configuration changes
 * go straight into handleEvent as OSGi events. Results are read from the controller's station
 * array and rain delay and from the events captured on the EventAdmin mock. The rain job is taken
 * from the scheduler mock and run by hand, so no timer is involved.
 */
package at.wellaza.homer.hwabstraction.opensprinkler;

import static at.ac.ait.hbs.homer.core.common.enumerations.DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH;
import static at.ac.ait.hbs.homer.core.common.enumerations.DeviceType.MDC_AI_TYPE_SENSOR_WEATHER_RAIN;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.*;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.hwabstraction.opensprinkler.OpenSprinklerHardware.RainType;

import java.util.*;
import java.util.stream.Collectors;

import org.apache.karaf.scheduler.ScheduleOptions;
import org.apache.karaf.scheduler.Scheduler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import standin.ControllerStandIn;

public class OpenSprinklerHardwareTest {

    /**
     * The hardware id set in setUp; switches whose DEVICE_HARDWAREID equals it belong to this
     * controller.
     */
    private static final String ID = "42";
    /**
     * ControllerStandIn.states() for eight closed stations: one 0 or 1 per station, with commas
     * and no spaces.
     */
    private static final String ALL_CLOSED = "[0,0,0,0,0,0,0,0]";
    private static final DeviceMessageType ON = DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON;
    private static final DeviceMessageType OFF = DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF;

    private ControllerStandIn controller;
    private final DataAccess dataAccess = mock(DataAccess.class);
    private final EventAdmin eventAdmin = mock(EventAdmin.class);
    private final Scheduler scheduler = mock(Scheduler.class);
    private final OpenSprinklerHardware hardware = new OpenSprinklerHardware();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free loopback port, which getPort reads back; the controller
        // has 8 stations and reports rain detected.
        controller = new ControllerStandIn(0, "secret", 8, true);
        // Without this, the plain mock would return null from NOW to the scheduling code that init
        // runs.
        when(scheduler.NOW(anyInt(), anyLong())).thenReturn(mock(ScheduleOptions.class));
        // The padding makes every test depend on the hardware trimming the URL, because switching
        // only works once the connection succeeds.
        hardware.setUrl(" http://127.0.0.1:" + controller.getPort() + " ");
        hardware.setPassword("secret");
        hardware.setHardwareId(ID);
        hardware.setDataAccess(dataAccess);
        hardware.setEventAdmin(eventAdmin);
        hardware.setScheduler(scheduler);
    }

    @After
    public void tearDown() {
        controller.stop();
    }

    /**
     * DEVICE_HARDWAREID names the controller and DEVICE_HARDWAREID2 holds the 1-based station
     * number as text; a null station means all stations in a request.
     */
    private static DBDevice device(int id, DeviceType type, DeviceProtocol protocol, String hardwareId, String station) {
        DBDevice device = new DBDevice(id, type, protocol);
        device.setMetaValue(MetaKey.DEVICE_HARDWAREID, hardwareId);
        device.setMetaValue(MetaKey.DEVICE_HARDWAREID2, station);
        return device;
    }

    private static DBDevice aSwitch(int id, String hardwareId, String station) {
        return device(id, MDC_AI_TYPE_ACTUATOR_SWITCH, DeviceProtocol.UNSPECIFIED, hardwareId, station);
    }

    /**
     * Fixes the actuator list that init reads, then runs init, which connects to the controller.
     */
    private void start(DBDevice... switches) {
        when(dataAccess.getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol.UNSPECIFIED,
                DeviceCategoryType.MDC_AI_TYPE_ACTUATOR)).thenReturn(Arrays.asList(switches));
        hardware.init();
    }

    /**
     * Builds the request event that the platform would deliver and calls handleEvent directly, on
     * the test thread.
     */
    private void request(DBDevice device, DeviceMessageType deviceMessageType) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(EventProperties.DEVICE.name(), device);
        properties.put(EventProperties.DEVICE_MESSAGE_TYPE.name(), deviceMessageType);
        hardware.handleEvent(new Event(EventTopic.HOMECONTROL_DEVICE_REQUEST.getTopic(), properties));
    }

    /**
     * "deviceId:ON" or "deviceId:OFF" for each event posted on the topic, in order.
     */
    private List<String> posted(EventTopic topic) {
        ArgumentCaptor<Event> events = ArgumentCaptor.forClass(Event.class);
        // atLeast(0) lets the verify pass when nothing was posted, so the captor then gives an
        // empty list.
        verify(eventAdmin, atLeast(0)).postEvent(events.capture());
        return events.getAllValues().stream().filter(e -> e.getTopic().equals(topic.getTopic())).map(e -> {
            DBMessage message = (DBMessage) e.getProperty(EventProperties.DEVICE_MESSAGE.name());
            // Device messages carry a DBMessage, while status updates carry the DBDevice and the
            // type as separate properties; any type other than ON is shown as OFF.
            Object type = message != null ? message.getMessageType()
                    : e.getProperty(EventProperties.DEVICE_MESSAGE_TYPE.name());
            return (message != null ? message.getDeviceId()
                    : ((DBDevice) e.getProperty(EventProperties.DEVICE.name())).getId()) + (type == ON ? ":ON" : ":OFF");
        }).collect(Collectors.toList());
    }

    @Test
    public void delegatesWithOneBasedStationsWithinTheCount() {
        start();

        // Station numbers are 1-based: opening 3 sets the controller's index 2, and
        // getStationStatus uses the same key.
        hardware.openStation(3);
        assertEquals(Boolean.TRUE, hardware.getStationStatus().get(3));
        hardware.closeStation(3);
        // 0 and 9 lie outside 1..8 and are ignored, so all stations stay closed.
        hardware.openStation(0);
        hardware.openStation(9);
        assertEquals(ALL_CLOSED, controller.states());

        hardware.setRainDelay(2);
        assertEquals(2, controller.rainDelayHours);
        assertTrue(hardware.isRainDelay());
        hardware.clearRainDelay();
        assertEquals(0, controller.rainDelayHours);
        // Reflects the rain flag that setUp gave the controller.
        assertTrue(hardware.isRainDetected());

        // Only 4 is accepted; 0 and 57 leave the count at 4, which then limits openStation and
        // openAllStations to stations 1..4.
        hardware.setStations(4);
        hardware.setStations(0);
        hardware.setStations(57);
        assertEquals(4, hardware.getNumberOfStations());
        hardware.openStation(5);
        hardware.openAllStations();
        assertEquals("[1,1,1,1,0,0,0,0]", controller.states());
        assertEquals(4, hardware.getStationStatus().size());
    }

    @Test
    public void switchRequestSwitchesOneStationOrAllAndPostsDeviceMessage() {
        start();
        DBDevice station3 = aSwitch(1, ID, "3");

        // Station "3" switches index 2. A null station switches all eight, and station 9, past the
        // count, also switches all of them.
        request(station3, ON);
        assertEquals("[0,0,1,0,0,0,0,0]", controller.states());
        request(station3, OFF);
        assertEquals(ALL_CLOSED, controller.states());
        request(aSwitch(2, ID, null), ON);
        assertEquals("[1,1,1,1,1,1,1,1]", controller.states());
        request(aSwitch(3, ID, "9"), OFF);
        assertEquals(ALL_CLOSED, controller.states());

        // One device message for each handled request, with that request's device id and type, in
        // request order.
        assertEquals(Arrays.asList("1:ON", "1:OFF", "2:ON", "3:OFF"), posted(EventTopic.HOMECONTROL_DEVICE_MESSAGE));
    }

    @Test
    public void switchRequestIgnoredForOtherHardwareIdProtocolOrType() {
        start();

        // Each request differs from a valid one in one way only: another hardware id, no hardware
        // id, the ZWAVE protocol, or the dimmer type.
        request(aSwitch(1, "43", "3"), ON);
        request(aSwitch(2, null, "3"), ON);
        request(device(3, MDC_AI_TYPE_ACTUATOR_SWITCH, DeviceProtocol.ZWAVE, ID, "3"), ON);
        request(device(4, DeviceType.MDC_AI_TYPE_ACTUATOR_DIMMER, DeviceProtocol.UNSPECIFIED, ID, "3"),
                ON);

        assertEquals(ALL_CLOSED, controller.states());
        assertTrue(posted(EventTopic.HOMECONTROL_DEVICE_MESSAGE).isEmpty());
    }

    @Test
    public void hardwareIdKeepsPreviousWhenNegativeAndFallsBackToDefaultOnText() {
        start();

        // The negative id is refused and 42 stays in force, so station 1 opens.
        hardware.setHardwareId("-1");
        request(aSwitch(1, ID, "1"), ON);
        // Non-numeric text resets the id to a default, which the third request shows is
        // 1234567890: the request with id 42 for station 2 is ignored, and station 3 opens.
        hardware.setHardwareId("not a number");
        request(aSwitch(2, ID, "2"), ON);
        request(aSwitch(3, "1234567890", "3"), ON);

        assertEquals("[1,0,1,0,0,0,0,0]", controller.states());
    }

    @Test
    public void initWithRefusedPasswordLeavesCallsAsNoOps() {
        // The controller answers a wrong password with result 2, so init gets no connection.
        hardware.setPassword("wrong");
        start(aSwitch(1, ID, "1"));

        // With no connection, nothing is scheduled or posted and later calls change nothing;
        // isRainDetected gives false even though the controller reports rain.
        verifyNoInteractions(scheduler, eventAdmin);
        hardware.openStation(1);
        assertEquals(ALL_CLOSED, controller.states());
        assertFalse(hardware.isRainDetected());
        assertTrue(hardware.getStationStatus().isEmpty());
    }

    @Test
    public void initPostsStatusForConfiguredSwitchesOnly() {
        // Index 2 is station 3, so switch 1 reports ON and switch 2, on station 1, reports OFF.
        // Switches 3 (another id), 4 (station 9) and 5 (no station) get no status.
        controller.stations[2] = true;
        start(aSwitch(1, ID, "3"), aSwitch(2, ID, "1"), aSwitch(3, "43", "2"), aSwitch(4, ID, "9"),
                aSwitch(5, ID, null));

        assertEquals(Arrays.asList("1:ON", "2:OFF"), posted(EventTopic.HOMECONTROL_DEVICE_STATUS_UPDATE));
    }

    /**
     * Gives each sensor its readings, reloads the caches and runs the scheduled rain job.
     */
    private int rainDelayAfter(int existingDelay, double[]... sensors) throws Exception {
        // The sensors get ids 100, 101 and so on, with the ZWAVE protocol, so they are found by
        // type alone; the anyLong matchers make their timestamps irrelevant.
        List<DBDevice> devices = new ArrayList<>();
        for (int i = 0; i < sensors.length; i++) {
            devices.add(device(100 + i, MDC_AI_TYPE_SENSOR_WEATHER_RAIN, DeviceProtocol.ZWAVE, null, null));
            List<DBMessage> messages = new ArrayList<>();
            for (double reading : sensors[i]) {
                DBMessage message = new DBMessage();
                message.setData2(reading);
                messages.add(message);
            }
            // A later call for the same id replaces this stubbing.
            when(dataAccess.getMessagesBetweenByDeviceId(anyLong(), anyLong(), eq(100 + i))).thenReturn(messages);
        }
        when(dataAccess.getDevicesByDeviceType(MDC_AI_TYPE_SENSOR_WEATHER_RAIN)).thenReturn(devices);
        // The configuration change makes the hardware reload its device lists before the job runs.
        hardware.handleEvent(new Event(EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE.getTopic(),
                new HashMap<String, Object>()));
        controller.rainDelayHours = existingDelay;
        ArgumentCaptor<Runnable> job = ArgumentCaptor.forClass(Runnable.class);
        // verify means times(1) across the whole test, so schedule must run once, in init, and
        // never again on the reloads that follow.
        verify(scheduler).schedule(job.capture(), any());
        job.getValue().run();
        return controller.rainDelayHours;
    }

    @Test
    public void rainJobSetsDelayByHourlyBand() throws Exception {
        start();

        // Rises over the 10 minute window, projected six times to an hour
        assertEquals("light", 2, rainDelayAfter(0, new double[] {0.0, 0.2}));
        // Traced: a rise of 0.2 gives 1.2 per hour and a delay of 2, 0.5 gives 3.0 and 4, 2.0
        // gives 12 and 8, and 10.0 gives 60 and 12.
        assertEquals("moderate", 4, rainDelayAfter(0, new double[] {0.0, 0.5}));
        assertEquals("heavy", 8, rainDelayAfter(0, new double[] {0.0, 2.0}));
        assertEquals("violent", 12, rainDelayAfter(0, new double[] {0.0, 10.0}));
        assertEquals("no readings", 0, rainDelayAfter(0, new double[] {}));
        assertEquals("falling", 0, rainDelayAfter(0, new double[] {2.0, 1.0}));
        // The -1.0 readings are dropped, which leaves 1.0, 1.2 and 1.5, a rise of 0.5 and
        // therefore a delay of 4.
        assertEquals("negatives skipped", 4, rainDelayAfter(0, new double[] {1.0, -1.0, 1.2, 1.5, -1.0}));
        // Rises of 0.5 and 1.5 average to 1.0, which is 6 per hour and still a delay of 4.
        assertEquals("averaged", 4, rainDelayAfter(0, new double[] {0.0, 0.5}, new double[] {0.0, 1.5}));
        // The zero rise is left out of the average, so the result matches the 0.5 sensor alone.
        assertEquals("flat sensor left out", 4, rainDelayAfter(0, new double[] {0.0, 0.5}, new double[] {1.0, 1.0}));
        // With 12 hours already on the controller, the job leaves the delay as it is instead of
        // setting 4.
        assertEquals("existing delay kept", 12, rainDelayAfter(12, new double[] {0.0, 0.5}));
    }

    @Test
    public void configurationChangeReloadsBothCaches() throws Exception {
        start();
        // This is set after start, so only the reload inside rainDelayAfter can pick up switch 7.
        when(dataAccess.getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol.UNSPECIFIED,
                DeviceCategoryType.MDC_AI_TYPE_ACTUATOR)).thenReturn(Arrays.asList(aSwitch(7, ID, "2")));

        assertEquals(4, rainDelayAfter(0, new double[] {0.0, 0.5}));
        // init had no switches and posted nothing, so this one update is switch 7's, from the
        // reload.
        assertEquals(1, posted(EventTopic.HOMECONTROL_DEVICE_STATUS_UPDATE).size());
    }

    @Test
    public void destroyUnschedulesTheJobByNameBeforeClosing() {
        start();
        // This is the job name that the host's trigger command also uses.
        doAnswer(invocation -> {
            // The connection is still open here
            assertFalse(hardware.isRainDelay());
            return true;
        }).when(scheduler).unschedule("rain-processing-trigger");

        hardware.destroy();

        verify(scheduler).unschedule("rain-processing-trigger");
        // After destroy, calls change nothing and the station count reads 0.
        hardware.openStation(1);
        assertEquals(ALL_CLOSED, controller.states());
        assertEquals(0, hardware.getNumberOfStations());
    }

    @Test
    public void rainTypeById() {
        // An unknown id gives null rather than an exception.
        assertEquals(RainType.HEAVY, RainType.getById(3));
        assertNull(RainType.getById(5));
    }
}
