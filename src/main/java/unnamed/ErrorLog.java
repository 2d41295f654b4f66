/*
 * Logs an exception the game catches and goes on from: its stack trace goes to the console.
 */
package unnamed;

public class ErrorLog {

    public static void logError(Exception e) {
        e.printStackTrace();
    }
}
