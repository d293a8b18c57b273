// Stand-in for the HOMER platform's EventUtil: only the member this bundle calls.
package at.ac.ait.hbs.homer.core.common.event.util;

import at.ac.ait.hbs.homer.core.common.event.EventTopic;

import org.osgi.service.event.Event;

public final class EventUtil {

    private EventUtil() {
    }

    public static boolean isEventOfType(Event event, EventTopic eventTopic) {
        return eventTopic.getTopic().equals(event.getTopic());
    }
}
