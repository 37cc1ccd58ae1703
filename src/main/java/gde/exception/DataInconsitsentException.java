package gde.exception;

/**
 * Signals device data that do not fit the record set.
 */
public class DataInconsitsentException extends Exception {
	private static final long	serialVersionUID	= 1L;
}
