package tasks;

// A server or API error whose message is shown as it is.
public class ApiException extends Exception {
    public ApiException(String message) {
        // The message reaches the user unchanged, so it should read as a sentence.
        super(message);
    }
}
