package com.dalmeria.inevent.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.QRCodeSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.ScannerActivity.TYPE;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.adapter.QRCodeSelectorAdapter;
import com.dalmeria.inevent.adapter.QRCodeSelectorAdapter.Data;
import com.dalmeria.inevent.helper.BLE;
import com.dalmeria.inevent.helper.SnackbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a QR code mode. Event check-in and check-out open the scanner directly, badge
 * printing first needs a Bluetooth LE printer picked from a scan dialog, and every other type is
 * passed to the host activity along with a schedule screen.
 */
public class QRCodeSelectorTypeFragment extends Fragment {
	private static final String TAG = "BLE"; // Log tag

	private AlertDialog alertDialog; // The dialog for selecting a printer
	private PrintersAdapter alertDialogAdapter; // The adapter for the printers in the dialog
	private BluetoothGattCallback bgc; // The GATT callback
	private ListView listView; // The list view in the layout
	private BluetoothAdapter mBluetoothAdapter; // The bluetooth adapter for ble
	private BluetoothAdapter.LeScanCallback mLeScanCallback; // The callback for ble scans
	private ProgressDialog progressDialog; // The progress dialog while connecting to a printer
	private BluetoothDevice selectedDevice; // The printer selected by the user
	private List<Data> choiceList = new ArrayList<>(); // The list for the adapter with all possible options
	private List<BluetoothDevice> deviceList = new ArrayList<>(); // The devices found while scanning
	private TYPE selectedType = TYPE.CHECK_IN_EVENT; // The type selected by the user

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_qr_code_selector_type, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.listView);
		QRCodeSelectorAdapter adapter = new QRCodeSelectorAdapter(); // Create a new adapter

		// This runs after listView is assigned because, below JELLY_BEAN_MR2, it shows a snackbar
		// anchored to that view.
		loadBGC(); // Load GATT callback
		populateOptions(); // Get all possible options for adapter

		adapter.setDataList(choiceList); // Set the data for the adapter
		listView.setAdapter(adapter); // Set the adapter for the list
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same list backs the adapter, so the click position indexes it directly. The
				// type is kept in a field because the printer dialog reads it later when it opens
				// the scanner.
				selectedType = choiceList.get(position).type; // Save the higher level type selected
				handleType(selectedType);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// No scan result may come once the fragment has left its activity
		if (mLeScanCallback != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	/**
	 * Function that populates all the options for the adapter
	 */
	private void populateOptions() {
		choiceList.add(new Data(TYPE.CHECK_IN_EVENT,
				getString(R.string.qrcode_title_check_in_event),
				getString(R.string.qrcode_text_check_in_event)));
		choiceList.add(new Data(TYPE.CHECK_OUT_EVENT,
				getString(R.string.qrcode_title_check_out_event),
				getString(R.string.qrcode_text_check_out_event)));
		choiceList.add(new Data(TYPE.CHECK_IN_ACTIVITY,
				getString(R.string.qrcode_title_check_in_activity),
				getString(R.string.qrcode_text_check_in_activity)));
		choiceList.add(new Data(TYPE.CHECK_OUT_ACTIVITY,
				getString(R.string.qrcode_title_check_out_activity),
				getString(R.string.qrcode_text_check_out_activity)));
		choiceList.add(new Data(TYPE.GENERIC,
				getString(R.string.qrcode_title_enroll_activity),
				getString(R.string.qrcode_text_enroll_activity)));
		choiceList.add(new Data(TYPE.BADGE_PRINT,
				getString(R.string.qrcode_title_badge_print),
				getString(R.string.qrcode_text_badge_print)));
		choiceList.add(new Data(TYPE.BADGE_PRINT_EMAIL,
				getString(R.string.qrcode_title_badge_print_email),
				getString(R.string.qrcode_text_badge_print_email)));
	}

	/**
	 * Function that determines what happens next based on the selected option
	 *
	 * @param selectedType Option that the user selected from the adapter
	 */
	private void handleType(TYPE selectedType) {
		if (selectedType == TYPE.CHECK_IN_EVENT || selectedType == TYPE.CHECK_OUT_EVENT) { // If Check-in or Check-out event
			Intent intent = new Intent(getActivity(), ScannerActivity.class);
			intent.putExtra("type", selectedType);
			startActivity(intent);
		} else if (selectedType == TYPE.BADGE_PRINT || selectedType == TYPE.BADGE_PRINT_EMAIL) { // If badge printing
			handleBadgePrint();
		} else { // If anything else is requested
			// If the host is any other activity, choosing these types does nothing.
			if (getActivity() instanceof QRCodeSelectorActivity) {
				((QRCodeSelectorActivity) getActivity()).setFragmentAndType(new ScheduleFragment(), selectedType);
			}
		}
	}

	/**
	 * Function that handles the badge printings
	 */
	private void handleBadgePrint() {
		// Requirements

		// Get minimum Android version
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Is there BLE support on the device
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

				// Get a reference to the Bluetooth adapter
				final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				// A null adapter is handled the same way as a disabled one, by showing the enable
				// request.
				mBluetoothAdapter = bluetoothManager.getAdapter();

				// Can Bluetooth be enabled
				if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
					// If Bluetooth is disabled
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The result of this request is not observed. The scan starts only when the
					// option is chosen again with Bluetooth on.
					startActivity(enableBtIntent);
				} else {
					// If Bluetooth is enabled
					buildBLEDevicesDialog();
					scanLeDevice(true);
				}
			} else {
				SnackbarHelper.make(listView, R.string.snackbar_text_ble_no_support);
			}
		} else {
			SnackbarHelper.make(listView, R.string.snackbar_text_device_too_old);
		}

	}

	/**
	 * Function that creates and displays the alert dialog for selecting a printer
	 */
	private void buildBLEDevicesDialog() {
		View hl = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_printers, null, false);
		final ListView listView = (ListView) hl.findViewById(R.id.listView);
		alertDialogAdapter = new PrintersAdapter();
		listView.setAdapter(alertDialogAdapter);

		alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_select_printer_title)
				.setView(hl)
				.setPositiveButton(R.string.dialog_select_printer_positive, null)
				.setNegativeButton(R.string.dialog_select_printer_negative, null)
				.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// The buttons get their listeners here, not in the builder, because getButton only
				// returns them once the dialog is shown. Setting them this way also keeps the
				// positive button from closing the dialog, so it can start another scan.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						scanLeDevice(true);
					}
				});
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						scanLeDevice(false);
						dialog.dismiss();
					}
				});
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter only holds address and name, so the matching BluetoothDevice is
				// looked up in deviceList to be passed to the scanner. If no address matches, the
				// click does nothing.
				String addressSelected = alertDialogAdapter.getItem(position).address;
				BluetoothDevice device = null;
				for (BluetoothDevice d : deviceList) {
					if (addressSelected.equals(d.getAddress())) {
						device = d;
						break;
					}
				}

				if (device != null) {
					selectedDevice = device;
					Intent intent = new Intent(getActivity(), ScannerActivity.class);
					intent.putExtra("type", selectedType);
					intent.putExtra("device", selectedDevice);
					startActivity(intent);
				}
			}
		});

		alertDialog.show();
	}

	/**
	 * Cancel only dismisses the dialog, and touching outside the dialog does not close it.
	 */
	private void setupProgressForPrinter() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.progress_connecting_to_printer));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		progressDialog.show();
	}

	/**
	 * Function that starts scanning for or stops scanning for BLE devices
	 *
	 * @param enable Flag that indicates to start or stop scanning for BLE devices
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(boolean enable) {
		// The running scan, if any, ends before its callback is replaced
		if (mLeScanCallback != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mLeScanCallback =
				new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
						// Scan results are moved to the UI thread because deviceList and the
						// dialog adapter are read and changed there.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//Log new device
								Log.d(TAG, "New Device!");
								Log.d(TAG, "> Name:    " + device.getName());
								Log.d(TAG, "> Address: " + device.getAddress());

								boolean has = false;
								// Devices are deduplicated by address. A device with a null or
								// blank name is skipped and not remembered, so it is checked again
								// on every report.
								for (BluetoothDevice tempDevice : deviceList) { // Check if device is already displayed
									if (tempDevice.getAddress().equals(device.getAddress())) {
										has = true;
										break;
									}
								}

								if (!has) { // If not displayed and not empty (in name), then add
									if (device.getName() == null || device.getName().trim().equals("")) {
										return;
									}

									deviceList.add(device); // Add displayed device to list
									alertDialogAdapter.addToDataList(new PrintersAdapter.Data(device.getAddress(), device.getName())); // Save device data to adapter
								}
							}
						});
					}
				};

		if (enable) {
			// Stops scanning after a pre-defined scan period.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, 1000);

			alertDialogAdapter.resetDataList(); // a scan again lists each earlier find once
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			for (BluetoothDevice device : deviceList) {
				alertDialogAdapter.addToDataList(new PrintersAdapter.Data(device.getAddress(), device.getName()));
			}
		} else {
			// Only the dialog entries are cleared. deviceList keeps earlier finds, so the next
			// scan lists them again.
			alertDialogAdapter.resetDataList();
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Function that loads a GATT callback
	 */
	private void loadBGC() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			//[START] Handler for GATT protocol
			bgc = new BluetoothGattCallback() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					super.onConnectionStateChange(gatt, status, newState);
					// Only status is checked here, not newState. On success the printer's services
					// are discovered next.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.d(TAG, "start discover");
						gatt.discoverServices();
					} else {
						Log.d(TAG, "error discover");
						gatt.disconnect();
						SnackbarHelper.make(listView, R.string.snackbar_text_could_not_connect_to_printer);
					}
				}

				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					Log.d(TAG, "onServicesDiscovered");

					// Hide progress dialog
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					if (status == BluetoothGatt.GATT_SUCCESS) {
						// The scanner opens only when the printer exposes the expected BLE
						// characteristic. Otherwise the connection is dropped.
						BluetoothGattCharacteristic characteristic = gatt.getService(BLE.SERVICE_UUID).getCharacteristic(BLE.CHARACTERISTIC_UUID);
						if (characteristic != null) {
							Intent intent = new Intent(getActivity(), ScannerActivity.class);
							intent.putExtra("type", selectedType);
							intent.putExtra("device", selectedDevice);
							startActivity(intent);
						} else {
							SnackbarHelper.make(listView, R.string.snackbar_text_could_not_connect_to_printer);
							gatt.disconnect();
						}
					} else {
						Log.d(TAG, "onServicesDiscovered error");
						SnackbarHelper.make(listView, R.string.snackbar_text_could_not_connect_to_printer);
						gatt.disconnect();
					}
				}
			};
			//[END] Handler for GATT protocol
		} else {
			SnackbarHelper.make(listView, R.string.snackbar_text_device_too_old);
		}
	}

}
