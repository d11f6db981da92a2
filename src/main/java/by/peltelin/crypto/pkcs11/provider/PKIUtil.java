package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.CK_DATE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Утилитный класс.
 */
public class PKIUtil implements PKCS11Constants {

	protected PKIUtil() {
	}

	/**
	 * Overrides Object.clone().
	 * <B>NOT</B> implemented, since it does not make sense to clone an utility class.
	 * Throws a <code>CloneNotSupportedException</code> in all cases.
	 * @return the cloned object.
	 * @throws CloneNotSupportedException since this is not supported.
	 */
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Never returns normally. The PKCS11Exception becomes the cause, so its error code stays
	 * reachable.
	 */
	public static void throwProviderException(PKCS11Exception e) throws ProviderException {
		ProviderException pe = new ProviderException(e.getMessage());
		pe.initCause(e);
		throw pe;
	}

	/**
	 * Places a given String right-aligned into a given character
	 * array; filling characters are used to fill up unused space.
	 * @param destination the array to place the String in
	 * @param source the String to be placed in the array
	 * @param fillValue the filling character
	 */
	private static void placeString(char[] destination, String source, char fillValue) {
		// Right-aligns source: month 7 in a 2-char array filled with '0' gives "07". A source
		// longer than destination makes p negative, and arraycopy then throws
		// IndexOutOfBoundsException.
		Arrays.fill(destination, fillValue);
		char[] v = source.toCharArray();
		int p = destination.length - v.length;
		System.arraycopy(v, 0, destination, p, v.length);
	}

	/**
	 * Convert the Java{tm} date into a PKCS#11 token date.
	 * @param date The date to be converted.
	 * @return The PKCS#11 date.
	 */
	public static CK_DATE convertDateToPkcs11Date(Date date) {
		CK_DATE pkcs11date = new CK_DATE();
		// The Date getters use the default time zone. The year is offset from 1900 and the month
		// is zero-based, hence the corrections.
		int y = date.getYear() + 1900;
		int m = date.getMonth() + 1;
		int d = date.getDate();
		pkcs11date.year = new char[4];
		pkcs11date.month = new char[2];
		pkcs11date.day = new char[2];
		// The year is padded with spaces; the month and day are padded with zeros.
		placeString(pkcs11date.year, String.valueOf(y), ' ');
		placeString(pkcs11date.month, String.valueOf(m), '0');
		placeString(pkcs11date.day, String.valueOf(d), '0');
		return pkcs11date;
	}

	/**
	 * Converts 14-byte date-time data (yyyyMMddHHmmss) into a date.
	 * @param data the date-time bytes.
	 * @return the date, or null if all bytes are zero.
	 * @throws IOException in case of incorrect data size.
	 */
	public static Date convertAvDateTimeToDate(byte[] data) throws IOException {
		if (data.length != 14) {
			throw new IOException("AvDateTime data size must be 14 bytes.");
		}
		// Fourteen zero bytes mean no date and yield null.
		if (Arrays.equals(new byte[14], data)) {
			return null;
		}
		// Bytes are decoded with the platform charset and must be digits, or NumberFormatException
		// is thrown.
		int year = Integer.parseInt(new String(data, 0, 4));
		// GregorianCalendar months are zero-based, so "07" gives index 6, July.
		int month = Integer.parseInt(new String(data, 4, 2)) - 1;
		int day = Integer.parseInt(new String(data, 6, 2));
		int hour = Integer.parseInt(new String(data, 8, 2));
		int minute = Integer.parseInt(new String(data, 10, 2));
		int second = Integer.parseInt(new String(data, 12, 2));
		// The calendar is lenient and uses the default time zone, so out-of-range fields roll over
		// instead of failing.
		GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
		return cal.getTime();
	}

	/**
	 * Checks whether the exception is a PKCS#11 CKR_USER_NOT_LOGGED_IN error.
	 */
	public static boolean isPkcs11CkrUserNotLoggedInException(Exception e) {
		// A null or non-PKCS#11 exception gives false.
		if (e instanceof PKCS11Exception) {
			PKCS11Exception pe = (PKCS11Exception)e;
			if (pe.getErrorCode() == CKR_USER_NOT_LOGGED_IN) {
				return true;
			}
		}
		return false;
	}
}
