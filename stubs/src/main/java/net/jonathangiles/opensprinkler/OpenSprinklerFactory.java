// Replacement of the OpenSprinkler controller library (not in any registry): opens an HTTP connection.
package net.jonathangiles.opensprinkler;

public final class OpenSprinklerFactory {

    private OpenSprinklerFactory() {
    }

    /**
     * A connection to the controller at url, or null when it cannot be made: an unusable url, no
     * answer, or a refused password.
     */
    public static OpenSprinkler newHttpConnection(String url, String password) {
        try {
            OpenSprinklerHttpConnection connection = new OpenSprinklerHttpConnection(url, password);
            connection.request("jc", "");
            return connection;
        } catch (Exception ex) {
            return null;
        }
    }
}
