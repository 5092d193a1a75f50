package common;

/** The CMS asked the player to come back later (HTTP 429). */
public class RetryLaterException extends Exception {
}
