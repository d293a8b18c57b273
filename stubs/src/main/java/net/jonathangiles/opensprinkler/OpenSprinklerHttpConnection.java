// Replacement of the OpenSprinkler controller library (not in any registry): talks to the controller's
// HTTP API (/jc, /js, /cm, /cv) with the MD5 of the password.
package net.jonathangiles.opensprinkler;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OpenSprinklerHttpConnection implements OpenSprinkler {

    // The run time asked for when a station is opened: it stays open until it is closed.
    private static final int OPEN_SECONDS = 64800;

    private final String url;
    private final String passwordHash;
    private int numberOfStations = 8;
    private boolean closed;

    OpenSprinklerHttpConnection(String url, String password) throws NoSuchAlgorithmException {
        this.url = url;
        this.passwordHash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(password.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Sends one request and returns the JSON answer. A refused password or a failed command throws.
     */
    String request(String command, String parameters) {
        if (closed) {
            throw new IllegalStateException("Connection is closed");
        }
        String answer;
        try {
            URLConnection connection = new URL(url + "/" + command + "?pw=" + passwordHash + parameters).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("OpenSprinkler request /" + command + " failed", ex);
        }
        Integer result = intValue(answer, "result");
        if (result != null && result != 1) {
            throw new IllegalStateException("Controller answered " + answer + " to /" + command);
        }
        return answer;
    }

    private static Integer intValue(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    private void switchStation(int station, boolean open) {
        request("cm", "&sid=" + station + "&en=" + (open ? 1 : 0) + (open ? "&t=" + OPEN_SECONDS : ""));
    }

    @Override
    public void openAllStations() {
        for (int station = 0; station < numberOfStations; station++) {
            switchStation(station, true);
        }
    }

    @Override
    public void closeAllStations() {
        for (int station = 0; station < numberOfStations; station++) {
            switchStation(station, false);
        }
    }

    @Override
    public void openStation(int station) {
        switchStation(station, true);
    }

    @Override
    public void closeStation(int station) {
        switchStation(station, false);
    }

    @Override
    public boolean isStationOpen(int station) {
        Matcher matcher = Pattern.compile("\"sn\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(request("js", ""));
        if (!matcher.find()) {
            return false;
        }
        String[] states = matcher.group(1).split(",");
        return station >= 0 && station < states.length && "1".equals(states[station].trim());
    }

    @Override
    public boolean isRainDetected() {
        return Integer.valueOf(1).equals(intValue(request("jc", ""), "rs"));
    }

    @Override
    public void clearRainDelay() {
        setRainDelay(0);
    }

    @Override
    public boolean isRainDelay() {
        return Integer.valueOf(1).equals(intValue(request("jc", ""), "rd"));
    }

    @Override
    public void setRainDelay(int hours) {
        request("cv", "&rd=" + hours);
    }

    @Override
    public void closeConnection() {
        closed = true;
    }

    @Override
    public int getNumberOfStations() {
        return numberOfStations;
    }

    @Override
    public void setNumberOfStations(int numberOfStations) {
        this.numberOfStations = numberOfStations;
    }
}
