/*
 * Specializes the meter commands by an integer variant: each override switches on it and either
 * runs a variant-specific request sequence or falls back to the MeterCommand call. Most
 * readMeasurement cases check the user, send the record header request and then the record value
 * request for the same position, and hand both replies to a MeterProtocol parser. Cases 3, 4, 6
 * and 8 check and decode those bytes in place, and case 5 fetches the whole record with one
 * request. In every two-request case the header is sent before the value.
 */
package app.meter2;

import android.util.Log;

import app.config.BluetoothConnection;
import app.exception.MeterException;
import app.model.MeterType;
import app.protocol.MeterProtocol;
import app.series.BloodPressureRecord;
import app.series.EmptySeries;
import app.series.IndexedSeries;
import app.series.LabeledSeries;
import app.series.RowSeries;
import flags.FeatureFlags;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TypedMeterCommand extends MeterCommand {

	/**
	 * Set at construction and never changed. Values no case names take each method's default
	 * branch, which for readMeasurement is the generic parser after checkUser.
	 */
	public final int variant;

	public TypedMeterCommand(BluetoothConnection connection, int model, int ackSleepInterval, int timeoutMillis, int retryCount, int variant) {
		super(connection, model, ackSleepInterval, timeoutMillis, retryCount);
		this.variant = variant;
	}

	@Override
	public final boolean acknowledge() {
		int[] command;
		int[] opers;
		List<int[]> responses;
		List<Integer> operations;
		// Both branches send 0x52, check the reply as 82 (the same number), and return true once
		// checkResponses has returned.
		switch (variant) {
			default:
				command = new int[]{0x51, 0x52, 0x00, 0x00, 0x00, 0x00, 0xa3};
				command = MeterProtocol.withChecksum(command);
				opers = connection.receiveCommand(command, command.length);

				responses = new ArrayList<int[]>();
				responses.add(opers);

				operations = new ArrayList<Integer>();
				operations.add(82);
				MeterProtocol.checkResponses(responses, operations);
				return true;

			case 5:
				command = new int[]{0x51, 0x52, 0x00, 0x00, 0x00, 0x00, 0xa3};
				command = MeterProtocol.withChecksum(command);
				opers = connection.receiveCommand(command, command.length);

				responses = new ArrayList<int[]>();
				responses.add(opers);

				operations = new ArrayList<Integer>();
				operations.add(82);
				MeterProtocol.checkResponses(responses, operations);
				return true;
		}
	}

	@Override
	public RowSeries readMeasurement(int position, MeterType user) {
		// commandDetail and dateDetail hold the header request and its reply; commandDate and
		// dateDate hold the value request and its reply.
		int[] commandDetail;
		int[] commandDate;
		int[] dateDetail;
		int[] dateDate;

		switch (variant) {
			case 0:
				// Cases 0 and 10 run identical code, and case 11 differs from them only by passing
				// true as the last parseMeasurement argument.
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);
				return MeterProtocol.parseMeasurement(user, dateDetail, dateDate, false);
			case 1:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);
				return MeterProtocol.parseMixedMeasurement(user, dateDetail, dateDate, false);

			case 2:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);
				return MeterProtocol.parseUserMeasurement(user, dateDetail, dateDate);

			case 10:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);
				return MeterProtocol.parseMeasurement(user, dateDetail, dateDate, false);

			case 11:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);
				return MeterProtocol.parseMeasurement(user, dateDetail, dateDate, true);

			case 3:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);

				// Both replies are checked, as 37 and 38, before any of their bytes are decoded
				// below.
				List<int[]> responses = new ArrayList<int[]>();
				List<Integer> operations = new ArrayList<Integer>();
				responses.add(dateDetail);
				responses.add(dateDate);
				operations.add(37);
				operations.add(38);
				MeterProtocol.checkResponses(responses, operations);

				Date date = MeterProtocol.parseDate(dateDetail);
				// With byte values 0–255, IHB is bits 6–7 of header byte 4 (0–3), the user number is
				// bits 5–6 of byte 5 (0–3), and the average flag is bit 7 of byte 5.
				int ihb = dateDetail[4] >> 6;
				int currentUser = dateDetail[5] >> 5 & 0x03;
				boolean isAverageReading = (dateDetail[5] >> 7) == 1;
				// Value bytes 2 to 5 are logged as systolic, MAP, diastolic and pulse, one byte
				// each; systolic, diastolic and pulse go into the record.
				int sys = dateDate[2];
				int map = dateDate[3];
				int dia = dateDate[4];
				int pulse = dateDate[5];
				Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
				Log.d("MeterCmdService", "Measure Time : " + date);
				Log.d("MeterCmdService", "IHB (0:Normal Heart Beats, 1:Tachycardia(>110) or Bradycardia(<50) , 2:Varied Heart Rate ( ±20%) , 3:Atrail Fibrillation (AF)) : " + ihb);
				Log.d("MeterCmdService", "User Number (0:User 1 , 1:User 2 , 2:User 3 , 3:User 4) : " + user);
				Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAverageReading);
				Log.d("MeterCmdService", "Systolic Value : " + sys);
				Log.d("MeterCmdService", "MAP Value : " + map);
				Log.d("MeterCmdService", "Diastolic Value : " + dia);
				Log.d("MeterCmdService", "Pulse Value : " + pulse);

				// Non-zero IHB codes skip one table slot
				int ihbPos = ihb;
				// So ihb 0 reads slot 0, 1 reads slot 2, 2 reads slot 3 and 3 reads slot 4 of the
				// FeatureFlags.valuesOf(5) table.
				if (ihbPos > 0)
					ihbPos += 1;
				int diseaseInfoId = FeatureFlags.valuesOf(5)[ihbPos];
				// A header user number of 0 to 3 indexes the MeterType constant one position past
				// it.
				MeterType userType = MeterType.values()[currentUser + 1];

				// The trailing 0 makes this the eight-argument BloodPressureRecord constructor,
				// while case 8 uses the seven-argument one.
				return new BloodPressureRecord(responses, date, sys, dia, pulse, isAverageReading, diseaseInfoId, 0);

			case 4:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);

				List<int[]> responses2 = new ArrayList<int[]>();
				List<Integer> operations2 = new ArrayList<Integer>();
				responses2.add(dateDetail);
				responses2.add(dateDate);
				operations2.add(37);
				operations2.add(38);
				MeterProtocol.checkResponses(responses2, operations2);
				Date date2 = MeterProtocol.parseDate(dateDetail);
				// The object type is built from header bytes 4 and 5 together, and the transmit
				// flag is bit 6 of byte 5.
				int objectType = MeterProtocol.parseObjectType(dateDetail[4], dateDetail[5]);
				int transmit = dateDetail[5] >> 6 & 0x01;
				boolean isSuccessfullyTransmitted = transmit == 1;
				// Both temperatures are little-endian pairs: the object from bytes 2 and 3, and
				// the ambient from bytes 4 and 5 in tenths. Bytes 0x6C 0x01 give 364, logged as
				// 36.4.
				int objectTemp = (dateDate[2 + 1] << 8) + dateDate[2];
				double ambientTemp = (((dateDate[2 + 3] << 8) + dateDate[2 + 2]) * 0.1);

				Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
				Log.d("MeterCmdService", "Measure Time : " + date2);
				Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + FeatureFlags.ordinalOf(objectType));
				Log.d("MeterCmdService", "The reading has been transmitted or not : " + isSuccessfullyTransmitted);
				Log.d("MeterCmdService", "Object Temperature Value : " + (objectTemp * 0.1));
				Log.d("MeterCmdService", "Ambient Temperature Value : " + ambientTemp);

				// The decoded temperatures only reach the log; the returned series carries the two
				// raw replies.
				return new EmptySeries(responses2);

			case 5:
				checkUser(user);
				// checkIndex runs on position before anything is sent.
				MeterProtocol.checkIndex(position);

				// A single 0x71 (113) request with the position split into slots 3 and 4: position
				// 300 sends 44 and 1, and position 200 sends 200 and 0. The reply is read as 34
				// values.
				int[] record = connection.receiveCommand(MeterProtocol.withChecksum(new int[]{0x51, 0x71, 0x02, position > 255 ? position & 0xff : position, position > 255 ? position >> 8 : 0, 0, 0xa3}), 34);

				List<int[]> recordResponses = new ArrayList<int[]>();
				recordResponses.add(record);
				List<Integer> recordOperations = new ArrayList<Integer>();
				recordOperations.add(113);
				MeterProtocol.checkResponses(recordResponses, recordOperations);
				return MeterProtocol.parseRawRecord(recordResponses, record);

			case 6:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);

				List<int[]> responses4 = new ArrayList<int[]>();
				List<Integer> operations4 = new ArrayList<Integer>();
				responses4.add(dateDetail);
				operations4.add(37);
				// Only the header reply goes through checkResponses here; the value reply and its
				// code 38 are appended afterwards.
				MeterProtocol.checkResponses(responses4, operations4);

				responses4.add(dateDate);
				operations4.add(38);

				Date date3 = MeterProtocol.parseDate(dateDetail);
				int objectType3 = MeterProtocol.parseObjectType(dateDetail[4], dateDetail[5]);
				int transmit3 = dateDetail[5] >> 6 & 0x01;
				boolean isSuccessfullyTransmitted3 = transmit3 == 1;
				// The same little-endian layout as case 4 but in hundredths: bytes 0x6C 0x0E give
				// 3692, logged as 36.92.
				double objectTemp3 = ((dateDate[2 + 1] << 8) + dateDate[2]) * 0.01;
				int ambientTemp3 = (dateDate[2 + 3] << 8) + dateDate[2 + 2];

				Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
				Log.d("MeterCmdService", "Measure Time : " + date3);
				Log.d("MeterCmdService", "ObjectType (0:Ear Temperature , 1:Forehead Ear Temperature , 4:Body) : " + FeatureFlags.ordinalOf(objectType3));
				Log.d("MeterCmdService", "The reading has been transmitted or not : " + isSuccessfullyTransmitted3);
				Log.d("MeterCmdService", "Object Temperature Value : " + objectTemp3);
				Log.d("MeterCmdService", "Ambient Temperature Value : " + (ambientTemp3 * 0.01));

				// The result carries only the measure time as big-endian bytes
				byte[] dateArray = ByteBuffer.allocate(8).putLong(date3.getTime()).array();

				// Each byte is widened with its sign, so bytes 0x80 to 0xFF become negative ints
				// in data.
				int[] data = new int[dateArray.length];
				for (int i = 0; i < dateArray.length; i++)
					data[i] = dateArray[i];

				// Replacing the replies leaves the timestamp as the only entry in the returned
				// series.
				responses4.clear();
				responses4.add(data);
				return new EmptySeries(responses4);

			case 7:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);
				// The header and value replies go to parseFlaggedMeasurement without a
				// checkResponses call in this method.
				return MeterProtocol.parseFlaggedMeasurement(dateDetail, dateDate);

			case 8:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);

				List<int[]> responses5 = new ArrayList<int[]>();
				List<Integer> operations5 = new ArrayList<Integer>();
				responses5.add(dateDetail);
				responses5.add(dateDate);
				operations5.add(37);
				operations5.add(38);
				MeterProtocol.checkResponses(responses5, operations5);

				Date date5 = MeterProtocol.parseDate(dateDetail);
				// IHB and the average flag are decoded the same way as in case 3, but the user
				// number is not read, and the record uses the seven-argument constructor.
				int ihb5 = dateDetail[4] >> 6;
				boolean isAverageReading5 = (dateDetail[5] >> 7) == 1;
				int sys5 = dateDate[2];
				int map5 = dateDate[3];
				int dia5 = dateDate[4];
				int pulse5 = dateDate[5];
				Log.d("MeterCmdService", "User (0:CurrentUser , 1:User1 , 2:User2 , 3:User3 , 4:User4) : " + user);
				Log.d("MeterCmdService", "Measure Time : " + date5);
				Log.d("MeterCmdService", "IHB : " + ihb5);
				Log.d("MeterCmdService", "Is average measurement reading(true:Average measurement reading, false:Single measurement reading) : " + isAverageReading5);
				Log.d("MeterCmdService", "Systolic Value : " + sys5);
				Log.d("MeterCmdService", "MAP Value : " + map5);
				Log.d("MeterCmdService", "Diastolic Value : " + dia5);
				Log.d("MeterCmdService", "Pulse Value : " + pulse5);

				// Non-zero IHB codes skip one table slot
				int ihbPos5 = ihb5;
				if (ihbPos5 > 0)
					ihbPos5 += 1;
				// Same table mapping as case 3: an ihb of 1 reads slot 2, and an ihb of 3 reads
				// slot 4.
				int diseaseInfoId5 = FeatureFlags.valuesOf(5)[ihbPos5];

				return new BloodPressureRecord(responses5, date5, sys5, dia5, pulse5, isAverageReading5, diseaseInfoId5);

			case 9:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);

				// Bit 7 of header byte 4 picks the parser: a byte of 0x80 or more goes to the
				// flagged parser, and anything lower goes to the mixed parser with true.
				int dataType = dateDetail[4] >> 7 == 1 ? 2 : 1;
				return dataType == 2 ? MeterProtocol.parseFlaggedMeasurement(dateDetail, dateDate) : MeterProtocol.parseMixedMeasurement(user, dateDetail, dateDate, true);

			case 12:
				// The only case that skips checkUser, so any MeterType reaches the request
				// builders.
				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);
				return MeterProtocol.parseGenericMeasurement(user, dateDetail, dateDate);

			default:
				checkUser(user);

				commandDetail = MeterProtocol.recordHeaderCommand(position, user);
				dateDetail = connection.receiveCommand(commandDetail, commandDetail.length);
				commandDate = MeterProtocol.recordValueCommand(position, user);
				dateDate = connection.receiveCommand(commandDate, commandDate.length);
				return MeterProtocol.parseGenericMeasurement(user, dateDetail, dateDate);
		}
	}

	@Override
	public final LabeledSeries readModel() {
		// Variant 10 asks for a paged model with argument 2 and swallows only MeterException into
		// null. Any other exception propagates, whereas the base readModel swallows every
		// exception.
		switch (variant) {
			case 10:
				LabeledSeries result = null;
				try {
					int[] command = MeterProtocol.pagedModelCommand(2);
					int[] oper = connection.receiveCommand(command, command.length);
					result = MeterProtocol.parsePagedModel(oper);
				} catch (MeterException ignored) {
				}

				return result;

			default:
				return super.readModel();
		}
	}

	@Override
	public IndexedSeries readRecordCount(MeterType user) {
		int[] command;
		int[] opers;
		// Variants 9 and 11 build and parse the count exactly as the base method does; every other
		// variant reaches that method through super.
		switch (variant) {
			case 9:
			case 11:
				command = MeterProtocol.recordCountCommand(user);
				opers = connection.receiveCommand(command, command.length);
				return MeterProtocol.parseRecordCount(user, opers, false);
		}

		return super.readRecordCount(user);
	}

	@Override
	public final IndexedSeries readInfo() {
		int[] command;
		int[] opers;
		// Variants 12 and 13 send the extended info request but parse it with the same parseInfo;
		// all others use the base request.
		switch (variant) {
			case 12:
				command = MeterProtocol.extendedInfoCommand();
				opers = connection.receiveCommand(command, command.length);
				return MeterProtocol.parseInfo(opers);
			case 13:
				command = MeterProtocol.extendedInfoCommand();
				opers = connection.receiveCommand(command, command.length);
				return MeterProtocol.parseInfo(opers);
		}

		return super.readInfo();
	}

	@Override
	public final void resetDevice() {
		// Variants 12 and 13 send the extended reset; as in the base reset, nothing is read back.
		switch (variant) {
			case 12:
				int[] command12 = MeterProtocol.extendedResetCommand();
				connection.sendCommand(command12);
				break;
			case 13:
				int[] command13 = MeterProtocol.extendedResetCommand();
				connection.sendCommand(command13);
				break;
			default:
				super.resetDevice();
		}
	}

	@Override
	public final void setAverageMode(boolean isAverageMode) {
		int[] commonCmd;
		int[] opers;
		List<int[]> responses;
		List<Integer> operations;
		// Variant 11 keeps the base read, edit, write order but toggles bit 0x04 of byte 2 instead
		// of 0x20. 0xFB clears just that bit, so 0x25 becomes 0x21.
		switch (variant) {
			case 11:
				commonCmd = MeterProtocol.readSettingsCommand();
				opers = connection.receiveCommand(commonCmd, commonCmd.length);

				responses = new ArrayList<int[]>();
				responses.add(opers);
				operations = new ArrayList<Integer>();
				operations.add(33);
				MeterProtocol.checkResponses(responses, operations);

				if (isAverageMode) {
					opers[2] |= 0x04;
				} else {
					opers[2] &= 0xFB;
				}

				int[] command2 = MeterProtocol.writeSettingsCommand(opers);
				opers = connection.receiveCommand(command2, command2.length);

				// The write reply is checked as 49, the same code the base setAverageMode uses.
				responses = new ArrayList<int[]>();
				responses.add(opers);
				operations = new ArrayList<Integer>();
				operations.add(49);
				MeterProtocol.checkResponses(responses, operations);
				break;
			default:
				super.setAverageMode(isAverageMode);
		}
	}

}
