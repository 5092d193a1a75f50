package errors;

/** A widget's data is not in the library yet. */
public class DataUnavailableException extends Exception {
}
