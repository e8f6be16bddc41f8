/*
 * Drives a meter over a BluetoothConnection. Each call builds a fixed-size int request frame,
 * sends it through receiveCommand, validates the replies with MeterProtocol.checkResponses, and
 * only then decodes them. The operation code in the second slot of the hand-built frames is the
 * number handed to checkResponses: 0x27 is 39, 0x23 is 35, 0x33 is 51. Settings changes are
 * read-modify-write, so the settings read has to finish before the write is built from its reply.
 * Subclasses supply readMeasurement and acknowledge, and may replace the other overridable calls.
 */
package app.meter2;

import android.util.Log;

import app.config.BluetoothConnection;
import app.model.MeterType;
import app.protocol.MeterProtocol;
import app.series.IndexedSeries;
import app.series.LabeledSeries;
import app.series.RowSeries;
import app.series.TextSeries;
import app.tasks.MeterUnsupportedException;
import flags.FeatureFlags;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class MeterCommand {

	/**
	 * The caller's connection is used directly, and the constructor rewrites its timing fields, so
	 * anything else holding this connection sees the timing set by the last constructed command.
	 */
	public final BluetoothConnection connection;
	/**
	 * Passed to FeatureFlags.ordinalOf in checkUser to decide which MeterType values this meter
	 * accepts.
	 */
	public final int model;

	public MeterCommand(BluetoothConnection connection, int model, int ackSleepInterval, int timeoutMillis, int retryCount) {
		this.connection = connection;
		this.model = model;

		connection.byteDelay = ackSleepInterval;
		// commandDelay is fixed at 100 whatever the arguments are; the other three fields come
		// straight from the constructor parameters.
		connection.commandDelay = 100;
		connection.receiveTimeout = timeoutMillis;
		connection.retryCount = retryCount;

		Log.d("TD4143Connection", "Retry times777:" + retryCount);
	}

	/*
	 * User operations validation
	 */
	public final void checkUser(MeterType user) {
		// Cases 0 and 1 accept CurrentUser or User1, case 2 also accepts User2, case 3 accepts
		// anything but AllUser, and any other ordinal rejects every user. A null user throws from
		// equals in cases 0 to 3.
		switch (FeatureFlags.ordinalOf(model)) {
			case 0:
			case 1:
				if (!user.equals(MeterType.CurrentUser) && !user.equals(MeterType.User1)) {
					throw new MeterUnsupportedException();
				}
				break;
			case 2:
				if (!user.equals(MeterType.CurrentUser) && !user.equals(MeterType.User1) && !user.equals(MeterType.User2)) {
					throw new MeterUnsupportedException();
				}
				break;
			case 3:
				if (user.equals(MeterType.AllUser)) {
					throw new MeterUnsupportedException();
				}
				break;
			default:
				throw new MeterUnsupportedException();
		}
	}

	/*
	 * Device Information
	 */
	public final TextSeries readSerialNumber() {
		// The serial needs two requests, 0x27 and 0x28 (39 and 40). Both replies are checked
		// together before any byte of either is read.
		int[] serialCmd39 = { 0x51, 0x27, 0x00, 0x00, 0x00, 0x00, 0xa3 };
		serialCmd39 = MeterProtocol.withChecksum(serialCmd39);
		int[] serialResp39 = connection.receiveCommand(serialCmd39, serialCmd39.length);

		int[] serialCmd40 = { 0x51, 0x28, 0x00, 0x00, 0x00, 0x00, 0xa3 };
		serialCmd40 = MeterProtocol.withChecksum(serialCmd40);
		int[] serialResp40 = connection.receiveCommand(serialCmd40, serialCmd40.length);

		List<int[]> responses = new ArrayList<int[]>();
		responses.add(serialResp39);
		responses.add(serialResp40);

		List<Integer> operations = new ArrayList<Integer>();
		operations.add(39);
		operations.add(40);

		MeterProtocol.checkResponses(responses, operations);

		// Bytes 5 down to 2 of the 40 reply come first, then those of the 39 reply, each as two
		// lowercase hex digits. For example, bytes 2 to 5 of 0x01 0x02 0x03 0xAB give "ab030201",
		// and byte values 0 to 255 make a 16-character serial.
		StringBuilder serialBuffer = new StringBuilder();
		for (int i = 5; i >= 2; i--) {
			if (serialResp40[i] < 16) {
				serialBuffer.append("0");
			}
			serialBuffer.append(Integer.toHexString(serialResp40[i]));
		}
		for (int i = 5; i >= 2; i--) {
			if (serialResp39[i] < 16) {
				serialBuffer.append("0");
			}
			serialBuffer.append(Integer.toHexString(serialResp39[i]));
		}

		Log.d("MeterCmdService", "Serial Number : " + serialBuffer);

		return new TextSeries(responses, serialBuffer.toString());
	}

	public IndexedSeries readInfo() {
		int[] command = MeterProtocol.infoCommand();
		int[] opers = connection.receiveCommand(command, command.length);
		return MeterProtocol.parseInfo(opers);
	}

	/*
	 * Date Time Setting
	 */
	public final TextSeries readClock() {
		int[] clockCmd = { 0x51, 0x23, 0x00, 0x00, 0x00, 0x00, 0xa3 };
		clockCmd = MeterProtocol.withChecksum(clockCmd);
		// One request whose reply is checked as 35 and then handed to parseDate; the Date goes
		// into the series with the raw reply.
		int[] opers = connection.receiveCommand(clockCmd, clockCmd.length);

		List<int[]> responses = new ArrayList<int[]>();
		List<Integer> operations = new ArrayList<Integer>();
		responses.add(opers);
		operations.add(35);
		MeterProtocol.checkResponses(responses, operations);
		Date date = MeterProtocol.parseDate(opers);
		Log.d("MeterCmdService", "System Clock Time : " + date);
		return new TextSeries(responses, date);
	}

	public final void setClock(Date date) {
		Log.d("MeterCmdService", "Date : " + date);

		int monthBase = 1;
		int yearBase = 2000;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Years are stored as an offset from 2000 and Calendar months count from 0, hence the two
		// bases. The fields come from the default time zone, and once shifted, offsets above 127
		// no longer fit in a byte.
		int year = calendar.get(Calendar.YEAR) - yearBase;
		int month = calendar.get(Calendar.MONTH) + monthBase;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int[] clockCmd = new int[8];
		clockCmd[0] = 0x51;
		clockCmd[1] = 0x33;
		// Byte 2 holds the low three month bits above a five-bit day, and byte 3 holds the year
		// offset shifted left with the month's fourth bit below it. For 31 December 2024, month 12
		// gives byte 2 = (4 << 5) + 31 = 159 and byte 3 = (24 << 1) + 1 = 49.
		clockCmd[2] = ((month & 7) << 5) + day;
		clockCmd[3] = (year << 1) + (month >> 3);
		clockCmd[4] = minute;
		clockCmd[5] = hour;
		clockCmd[6] = 0xa3;
		// The last slot is filled from MeterProtocol.checksum with a count of 6, and the 8-value
		// reply is checked as 51.
		clockCmd[7] = MeterProtocol.checksum(6, clockCmd);

		int[] opers = connection.receiveCommand(clockCmd, 8);
		List<int[]> responses = new ArrayList<int[]>();
		List<Integer> operations = new ArrayList<Integer>();
		responses.add(opers);
		operations.add(51);
		MeterProtocol.checkResponses(responses, operations);
	}

	/*
	 * Common Setting - average mode
	 */
	public void setAverageMode(boolean isAverageMode) {
		// Reads the current settings, checked as 33, so the write can send them back with one bit
		// changed.
		int[] commonCmd = MeterProtocol.readSettingsCommand();
		int[] opers = connection.receiveCommand(commonCmd, commonCmd.length);

		List<int[]> responses = new ArrayList<int[]>();
		List<Integer> operations = new ArrayList<Integer>();
		responses.add(opers);
		operations.add(33);
		MeterProtocol.checkResponses(responses, operations);

		// Only bit 0x20 of byte 2 is set or cleared, and 0xDF keeps every other bit, so 0x25
		// becomes 0x05 when average mode is turned off.
		if (isAverageMode) {
			opers[2] |= 0x20;
		} else {
			opers[2] &= 0xDF;
		}

		// The edited settings reply becomes the payload of the write request, and the reply to
		// that write is checked as 49.
		int[] command2 = MeterProtocol.writeSettingsCommand(opers);
		opers = connection.receiveCommand(command2, command2.length);

		List<int[]> responses2 = new ArrayList<int[]>();
		List<Integer> opers2 = new ArrayList<Integer>();
		responses2.add(opers);
		opers2.add(49);
		MeterProtocol.checkResponses(responses2, opers2);
	}

	/*
	 * Device Reset
	 */
	public void resetDevice() {
		int[] command = MeterProtocol.resetCommand();
		// Only sends: no reply is read or checked, so this call never confirms that the meter
		// reset.
		connection.sendCommand(command);
	}

	public abstract RowSeries readMeasurement(int position, MeterType user);

	public abstract boolean acknowledge();

	/**
	 * Any exception from sending or parsing is swallowed and null is returned, so callers must
	 * treat null as meaning no model was read.
	 */
	public LabeledSeries readModel() {
		LabeledSeries result = null;

		try {
			int[] command = MeterProtocol.modelCommand();
			int[] opers = connection.receiveCommand(command, command.length);
			result = MeterProtocol.parseModel(opers);
		} catch (Exception ignored) {
		}

		return result;
	}

	public IndexedSeries readRecordCount(MeterType user) {
		int[] command = MeterProtocol.recordCountCommand(user);
		// The reply goes straight to parseRecordCount with false as the last argument, without a
		// checkResponses step here.
		int[] opers = connection.receiveCommand(command, command.length);
		return MeterProtocol.parseRecordCount(user, opers, false);
	}

}
