// Replacement of the OpenSprinkler controller library (not in any registry): the calls this bundle
// makes. Station numbers are 0-based here.
package net.jonathangiles.opensprinkler;

public interface OpenSprinkler {

    void openAllStations();

    void closeAllStations();

    void openStation(int station);

    void closeStation(int station);

    boolean isStationOpen(int station);

    boolean isRainDetected();

    void clearRainDelay();

    boolean isRainDelay();

    void setRainDelay(int hours);

    void closeConnection();

    int getNumberOfStations();

    void setNumberOfStations(int numberOfStations);
}
