/*
 * Links ImportFragment and ImportMeterRecordService. On connect it copies the fragment's meter
 * settings into the service and starts the import thread; on disconnect it clears the static bound
 * and importing flags and unregisters the fragment's receiver.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velveria.tdlink.bp.ImportActivity;
import com.velveria.tdlink.bp.ImportMeterRecordService;

public final class ImportServiceConnection implements ServiceConnection {
	public final ImportFragment fragment;
	
	public ImportServiceConnection(ImportFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		ImportMeterRecordService service = ((ImportMeterRecordService.ServiceBinder) binder).service;
		fragment.importService = service;
		ImportMeterRecordService.bound = true;
		service.serviceConnection = this;
		service.meterConnection = fragment.meterLink;
		service.deviceAddress = fragment.meterMacAddress;
		service.pairRequested = fragment.startByListen;
		service.connectOnly = fragment.bleMode;
		
		// A new ImportThread starts only when none is active and no import is running, so
		// rebinding during an import does not start a second one.
		if (ImportMeterRecordService.activeThread == null && !ImportMeterRecordService.importing) {
			ImportMeterRecordService.activeThread = service.new ImportThread();
			ImportMeterRecordService.activeThread.start();
		}
		
		// The host is told the import started even when an existing thread is kept.
		fragment.callback.onImportStarted();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		ImportMeterRecordService.bound = false;
		ImportActivity.importing = false;
		
		// Unregistering here and nulling the field keeps B from unregistering the same receiver a
		// second time.
		if (fragment.importReceiver != null) {
			fragment.c().unregisterReceiver(fragment.importReceiver);
			fragment.importReceiver = null;
		}
	}
}
