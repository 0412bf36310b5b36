package KGame;

public class Log {

    public static void print(String message) {
        // Writes the message and a line end to standard output.
        System.out.println(message);
    }
}
