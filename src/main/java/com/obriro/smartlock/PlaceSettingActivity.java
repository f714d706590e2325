/*
 * Lets the user pick a home or office place on a map and stores its coordinates and a geocoded
 * address in shared preferences. ApplicationClass.mLocationSetting chooses which key set,
 * "home_..." or "office_...", every method reads and writes. onResume starts a one-shot network
 * location request and redraws any saved place. A long press on the map, or the current-location
 * button, passes coordinates to GeocoderAsyncTask; its onPostExecute fills in the address and,
 * when the button set mSetMyLocation, saves the network fix. onButtonClick saves or deletes the
 * stored place, hands the address back to the caller through setResult, and finishes.
 */
package com.obriro.smartlock;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obriro.smartlock.customtoast.TastyToast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PlaceSettingActivity extends AppCompatActivity  implements GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMapLongClickListener, LocationListener {
	/**
	 * Its label is rebuilt in onResume so that it names home or office.
	 */
	private Button mButtonSeetingCurrLoc;
	private TextView mTextviewAddress;
	private LocationManager mLocationManager = null;
	/**
	 * Taken from the MapFragment in onCreate. If it is null, onResume shows an error toast and
	 * finishes.
	 */
	public GoogleMap mGoogleMap;
	/**
	 * Zoom level used for every camera move on this screen.
	 */
	public static final int CAMERA_ZOOM = 16;
	/**
	 * Radius, in meters, of the circle drawn around a chosen place.
	 */
	public static final int CIRCLE_ACCURACY = 150;//in meter
	/**
	 * Created lazily on a background thread with the Korean locale, then reused by later tasks.
	 */
	private Geocoder mGeoCoder;
	/**
	 * The place currently chosen, from a long press, a saved preference or a network fix. A
	 * latitude of zero means nothing is chosen, and the save button then does nothing.
	 */
	private double mSelectLat = 0;
	private double mSelectLon = 0;
	/**
	 * Latest network-provider fix. onResume resets it to zero, so the current-location button
	 * waits for a new fix.
	 */
	private double mNlpLat = 0;
	private double mNlpLon = 0;
	/**
	 * Address text from the last geocoding run. This is the value saved and returned to the
	 * caller.
	 */
	private String mAddress;
	/**
	 * Set by the current-location button so that the next geocoded network fix is saved. Cleared
	 * after that save.
	 */
	private boolean mSetMyLocation = false;

	/**
	 * checkLocationSetting shows its dialog only when the network provider is off. Its result is
	 * ignored here because onResume checks the provider again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_setting);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
		setupActionBar();
		checkLocationSetting();
		mTextviewAddress = (TextView)findViewById(R.id.textview_address);
		mButtonSeetingCurrLoc = (Button)findViewById(R.id.button_set_current_location);
		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map_location);
		mGoogleMap = mapFragment.getMap();

	}

	/**
	 * A fix may not have come before the user leaves, so the request is removed here; onResume
	 * requests it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	/**
	 * Does nothing while the network provider is not allowed. This is why returning from the
	 * system settings opened by the dialog re-runs the setup. Saved coordinates are copied into
	 * mSelectLat/mSelectLon, so saving works without a new long press. They are also geocoded
	 * again to refill the address text.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (checkNlpSetting()) {
			if (mGoogleMap != null) {
				mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
				mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

				mGoogleMap.setMyLocationEnabled(false);  //false인 경우 내 위치 화면 출력되지 않음.
				mGoogleMap.setBuildingsEnabled(true);
				mGoogleMap.setOnMapLongClickListener(this);

				showCurrentLocation();
				// The saved latitude also serves as the "is set" flag: 0.0 means no place is
				// stored.
				if (ApplicationClass.mLocationSetting.equals("home")) {
					if (SharedPreference.getInstance().getValue("home_location_lat", 0.0) != 0) {
						mSelectLat = SharedPreference.getInstance().getValue("home_location_lat", 0.0);
						mSelectLon = SharedPreference.getInstance().getValue("home_location_lon", 0.0);
						// The two doubles are boxed and arrive in doInBackground as params[0] and
						// params[1].
						new GeocoderAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SharedPreference.getInstance().getValue("home_location_lat", 0.0), SharedPreference.getInstance().getValue("home_location_lon", 0.0));
					}
					mButtonSeetingCurrLoc.setText(getString(R.string.setting_current_location, getString(R.string.home_title)));
				} else {
					if (SharedPreference.getInstance().getValue("office_location_lat", 0.0) != 0) {
						mSelectLat = SharedPreference.getInstance().getValue("office_location_lat", 0.0);
						mSelectLon = SharedPreference.getInstance().getValue("office_location_lon", 0.0);
						new GeocoderAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SharedPreference.getInstance().getValue("office_location_lat", 0.0), SharedPreference.getInstance().getValue("office_location_lon", 0.0));
					}
					mButtonSeetingCurrLoc.setText(getString(R.string.setting_current_location, getString(R.string.office_title)));
				}
				moveCamera();
			} else {
				TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.need_google_play_service_update), Toast.LENGTH_SHORT, TastyToast.ERROR);
				finish();
			}
			// Fixes requested in showCurrentLocation are delivered on this thread's looper after
			// onResume returns, so these resets cannot erase a fix.
			mNlpLat = 0.0;
			mNlpLon = 0.0;
			mSetMyLocation = false;
		}
	}

	/**
	 * Provider and status changes are ignored; onResume checks the provider again each time the
	 * screen returns.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	/**
	 * Creates the manager once, then requests network fixes with zero minimum time and distance.
	 * onLocationChanged removes the request after the first fix, so the request acts as one-shot.
	 * It silently does nothing without network location hardware or coarse permission, and mNlpLat
	 * then stays 0.
	 */
	@SuppressWarnings("ResourceType")
	private void showCurrentLocation() {
		if (mLocationManager == null)
			mLocationManager = (LocationManager)ApplicationClass.getContext().getSystemService(Context.LOCATION_SERVICE);
		if(ApplicationClass.getContext().getPackageManager().hasSystemFeature("android.hardware.location.network")){
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
		}
	}

	/**
	 * The current-location case returns without finishing: it geocodes at once when a fix is
	 * already known; otherwise onLocationChanged starts geocoding when the fix arrives. The delete
	 * case removes the coordinate keys and clears the map. It then breaks to the result code below
	 * with an empty address and finishes.
	 */
	public void onButtonClick(View v) {
		switch (v.getId()) {
			case R.id.button_set_current_location:
				mSetMyLocation = true;
				if (mNlpLat != 0) {
					new GeocoderAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNlpLat, mNlpLon);
				}
				return;
			case R.id.button_delete_location_setting:
				if (ApplicationClass.mLocationSetting.equals("home")) {
					SharedPreference.getInstance().removeValue("home_location_lat");
					SharedPreference.getInstance().removeValue("home_location_lon");
				} else {
					SharedPreference.getInstance().removeValue("office_location_lat");
					SharedPreference.getInstance().removeValue("office_location_lon");
				}

				mGoogleMap.clear();
				mTextviewAddress.setText("");
				mAddress = "";
				break;
			case R.id.button_location_setting:
				// Zero latitude means no place is chosen, so the screen stays open.
				if (mSelectLat == 0) return;
				if (ApplicationClass.mLocationSetting.equals("home")) {
					SharedPreference.getInstance().putValue("home_location_lat", mSelectLat);
					SharedPreference.getInstance().putValue("home_location_lon", mSelectLon);
					SharedPreference.getInstance().putValue("home_location_address", mAddress);
				} else {
					// For any setting other than "home" or "office", nothing is stored, yet the
					// activity still finishes below.
					if (ApplicationClass.mLocationSetting.equals("office")) {
						SharedPreference.getInstance().putValue("office_location_lat", mSelectLat);
						SharedPreference.getInstance().putValue("office_location_lon", mSelectLon);
						SharedPreference.getInstance().putValue("office_location_address", mAddress);
					}
				}
			}
		// Reached after delete (break) or save (end of switch). The launch intent is reused to
		// carry the address back, and the result code tells the caller which place changed.
		if (ApplicationClass.mLocationSetting.equals("home")) {
			Intent intent = getIntent();
			intent.putExtra("homeAddress", mAddress);
			setResult(Constants.SETTING_HOME_LOC, intent);
		} else if  (ApplicationClass.mLocationSetting.equals("office")) {
			Intent intent = getIntent();
			intent.putExtra("officeAddress", mAddress);
			setResult(Constants.SETTING_OFFICE_LOC, intent);
		}
		finish();
	}

	/**
	 * Any menu item, including the up arrow, closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set up the action bar, if it is available.
	 */
	private void setupActionBar() {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/*
	 * 사용자가 지도의 한 지점을 길게 터치 (long-click)했을때 호출
	 * @see com.google.android.gms.maps.GoogleMap.OnMapLongClickListener#onMapLongClick(com.google.android.gms.maps.model.LatLng)
	 */
	@Override
	public void onMapLongClick(LatLng location) {
		// The point only becomes the selection here. It is stored only when the save button is
		// pressed.
		mSelectLat = location.latitude;
		mSelectLon = location.longitude;

		// Geocoding runs in the background while the marker is redrawn; the address text appears
		// when the task finishes.
		new GeocoderAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectLat, mSelectLon);

		String titleStr;
		int iconId, strokeColor, fillColor;
		if (ApplicationClass.mLocationSetting.equals("home")) {
			titleStr = getString(R.string.home_title);
            iconId = R.drawable.home_marker;
			// These are color resource IDs, resolved with getColor when the circle is built.
			strokeColor = R.color.home_marker_stroke;
			fillColor = R.color.home_marker_fill;
		} else {
			titleStr = getString(R.string.office_title);
            iconId = R.drawable.office_marker;
			strokeColor = R.color.office_marker_stroke;
			fillColor = R.color.office_marker_fill;
		}
		// Only one marker and circle are ever shown, because each new choice replaces the old
		// ones.
		mGoogleMap.clear();//Removes all objects from the map.
        mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(mSelectLat, mSelectLon))
				        .title(titleStr)
                        .icon(BitmapDescriptorFactory.fromResource(iconId))
        );
		mGoogleMap.addCircle(new CircleOptions()
						.center(new LatLng(mSelectLat, mSelectLon))
						.radius(CIRCLE_ACCURACY)//단위는 미터(meter)
						.strokeWidth(2)
						.strokeColor(getResources().getColor(strokeColor))
						.fillColor(getResources().getColor(fillColor))
		);
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(mSelectLat, mSelectLon))
				.zoom(CAMERA_ZOOM)
				.build();
		mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Centers on the map's own location only when the camera target latitude is still 0, meaning
	 * it has never moved. There must also be no saved or auto-detected place, so a stored place
	 * keeps the view.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		if (ApplicationClass.mLocationSetting.equals("home")) {
			if (mGoogleMap.getCameraPosition().target.latitude == 0 && SharedPreference.getInstance().getValue("home_location_lat", 0.0) == 0 && SharedPreference.getInstance().getValue("home_location_lat_auto_detect", 0.0) == 0) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to location user
						.zoom(CAMERA_ZOOM)                // Sets the zoom
						.build();                   // Creates a CameraPosition from the builder
				mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		} else {
			if (mGoogleMap.getCameraPosition().target.latitude == 0 && SharedPreference.getInstance().getValue("office_location_lat", 0.0) == 0 && SharedPreference.getInstance().getValue("office_location_lat_auto_detect", 0.0) == 0) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to location user
						.zoom(CAMERA_ZOOM)                // Sets the zoom
						.build();                   // Creates a CameraPosition from the builder
				mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}

	/**
	 * With saved coordinates, it draws the marker and circle and moves the camera. With only
	 * auto-detected coordinates, it clears the map and moves the camera without a marker. With
	 * neither, the map is left as it is. Any setting other than "home" uses the office keys.
	 */
	private void moveCamera() {
		String latPref;
		String lonPref;
		String latAutoPref;
		String lonAutoPref;
		String titleStr;
		int iconId, strokeColor, fillColor;

		if (ApplicationClass.mLocationSetting.equals("home")) {
			latPref = "home_location_lat";
			lonPref = "home_location_lon";
			latAutoPref = "home_location_lat_auto_detect";
			lonAutoPref = "home_location_lon_auto_detect";
			titleStr = getString(R.string.home_title);
			iconId = R.drawable.home_marker;
			strokeColor = R.color.home_marker_stroke;
			fillColor = R.color.home_marker_fill;
		} else {
			latPref = "office_location_lat";
			lonPref = "office_location_lon";
			latAutoPref = "office_location_lat_auto_detect";
			lonAutoPref = "office_location_lon_auto_detect";
			titleStr = getString(R.string.office_title);
			iconId = R.drawable.office_marker;
			strokeColor = R.color.office_marker_stroke;
			fillColor = R.color.office_marker_fill;

		}
		if (SharedPreference.getInstance().getValue(latPref, 0.0) != 0) {
			double tmpLat = SharedPreference.getInstance().getValue(latPref, 0.0);
			double tmpLon = SharedPreference.getInstance().getValue(lonPref, 0.0);

			mGoogleMap.clear();
			mGoogleMap.addMarker(new MarkerOptions()
							.position(new LatLng(tmpLat, tmpLon))
							.title(titleStr)
							.icon(BitmapDescriptorFactory.fromResource(iconId))
			);
			mGoogleMap.addCircle(new CircleOptions()
							.center(new LatLng(tmpLat, tmpLon))
							.radius(CIRCLE_ACCURACY)//단위는 미터(meter)
							.strokeWidth(2)
							.strokeColor(getResources().getColor(strokeColor))
							.fillColor(getResources().getColor(fillColor))
			);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(tmpLat, tmpLon))
					.zoom(CAMERA_ZOOM)
					.build();
			mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		} else if (SharedPreference.getInstance().getValue(latAutoPref, 0.0) != 0) {
			double tmpLat = SharedPreference.getInstance().getValue(latAutoPref, 0.0);
			double tmpLon = SharedPreference.getInstance().getValue(lonAutoPref, 0.0);

			mGoogleMap.clear();
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(tmpLat, tmpLon))
					.zoom(CAMERA_ZOOM)
					.build();
			mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Centers on the fix only when neither a saved nor an auto-detected place exists. The fix is
	 * always recorded so that the current-location button can use it. If the button was pressed
	 * before the fix arrived, geocoding starts now.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (ApplicationClass.mLocationSetting.equals("home")) {
			if (SharedPreference.getInstance().getValue("home_location_lat", 0.0) == 0 && SharedPreference.getInstance().getValue("home_location_lat_auto_detect", 0.0) == 0) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to location user
						.zoom(CAMERA_ZOOM)                // Sets the zoom
						.build();                   // Creates a CameraPosition from the builder
				mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		} else {
			if (SharedPreference.getInstance().getValue("office_location_lat", 0.0) == 0 && SharedPreference.getInstance().getValue("office_location_lat_auto_detect", 0.0) == 0) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to location user
						.zoom(CAMERA_ZOOM)                // Sets the zoom
						.build();                   // Creates a CameraPosition from the builder
				mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
		mNlpLat = location.getLatitude();
		mNlpLon = location.getLongitude();
		if (mSetMyLocation) {
			new GeocoderAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNlpLat, mNlpLon);
		}
		// Removing the request here keeps the one-shot behavior; onResume requests again next
		// time.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLocationManager.removeUpdates(this);// 단 한번만 위치 정보를 가져오는데 사용
		}
	}

	/**
	 * Takes latitude and longitude as two Double parameters. Each instance has its own buffer, and
	 * the activity fields are written only in onPostExecute on the main thread.
	 */
	private class GeocoderAsyncTask extends AsyncTask<Double, Void, Void> {
		List<Address> addresslist;
		StringBuffer addess = new StringBuffer();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Double... params) {
			try {
				if (mGeoCoder == null)
					mGeoCoder = new Geocoder(ApplicationClass.getContext(), Locale.KOREA);
				addess.delete(0, addess.length());
				// Asks for at most one result. Its address lines are joined with no separator, so
				// lines "A" and "B" give "AB". A null or empty list leaves the address as the
				// empty string.
				addresslist = mGeoCoder.getFromLocation(params[0].doubleValue(), params[1].doubleValue(), 1);
				if (addresslist != null) {
					for (Address addtemp : addresslist) {
						int addressIdx = addtemp.getMaxAddressLineIndex();
						for (int a = 0; a <= addressIdx; a++)
							addess.append(addtemp.getAddressLine(a));
					}
				}
			} catch (IOException e) {
				// When lookup fails, the raw coordinates become the address text, for example
				// "37.5, 127.0".
				e.printStackTrace();
				addess.append(params[0]+", "+params[1]);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mAddress = addess.toString();
			mTextviewAddress.setText(mAddress);

			if (mSetMyLocation) {
				mSelectLat = mNlpLat;
				mSelectLon = mNlpLon;
				if (ApplicationClass.mLocationSetting.equals("home")) {
					SharedPreference.getInstance().putValue("home_location_lat", mNlpLat);
					SharedPreference.getInstance().putValue("home_location_lon", mNlpLon);
					SharedPreference.getInstance().putValue("home_location_address", mAddress);
				} else if (ApplicationClass.mLocationSetting.equals("office")) {
					SharedPreference.getInstance().putValue("office_location_lat", mNlpLat);
					SharedPreference.getInstance().putValue("office_location_lon", mNlpLon);
					SharedPreference.getInstance().putValue("office_location_address", mAddress);
				}
				moveCamera();
				mSetMyLocation = false;
			}
		}
	}

	/**
	 * Reads the allowed-providers list from secure settings. It is true only when the list
	 * contains "network"; GPS alone does not count.
	 */
	private boolean checkNlpSetting() {
		String providerStr = Settings.Secure.getString(ApplicationClass.getContext().getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		return providerStr.contains(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * When the network provider is not allowed, shows a dialog that cannot be cancelled and
	 * describes the current mode. OK opens the system location settings, and No finishes the
	 * screen. Returns true only when network is allowed.
	 */
	private boolean checkLocationSetting() { //check location setting before app asking user to set home, office location function.
		boolean isNlpEnabled = false;

		String providerStr = Settings.Secure.getString(ApplicationClass.getContext().getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (!providerStr.contains(LocationManager.NETWORK_PROVIDER)) {
				LayoutInflater inflater;
				AlertDialog.Builder alertDialogBuilder;

				inflater = LayoutInflater.from(ApplicationClass.getContext());
				View layoutView = inflater.inflate(R.layout.custom_dialog3, null);

				alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
				alertDialogBuilder.setView(layoutView);

				TextView textView;
				// Network is off on this path, so only the GPS-only or none text can be inserted.
				String text = getResources().getString(R.string.curr_location_setting, getLocationSetting(providerStr.contains(LocationManager.GPS_PROVIDER), providerStr.contains(LocationManager.NETWORK_PROVIDER)));
				textView = (TextView)layoutView.findViewById(R.id.textview_custom_dialog);
				textView.setText(Html.fromHtml(text));

				// Setting Dialog Message
				alertDialogBuilder.setCancelable(false)
						.setPositiveButton(getString(R.string.popup_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}
						})
						.setNegativeButton(getString(R.string.popup_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});

				final AlertDialog alert = alertDialogBuilder.create();
				// Buttons are styled in onShow because the dialog's buttons are available only
				// once it is shown.
				alert.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface arg0) {
						Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
						btnPositive.setTextSize(14);
						btnPositive.setText(Html.fromHtml("<b><i>" + getString(R.string.popup_ok) + "</i><b>"));
						Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
						btnNegative.setTextSize(14);
					}
				});
				alert.show();
			}
			else
				isNlpEnabled = true;
		return isNlpEnabled;
	}

	/**
	 * Both providers on gives "high", GPS only gives "gps", network only gives "battery", and
	 * neither gives "none".
	 */
	private String getLocationSetting(boolean isGpsOn, boolean isNlpOn) {
		String text;

		if (isGpsOn && isNlpOn)
			text = getString(R.string.location_setting_high);
		else if (isGpsOn)
			text = getString(R.string.location_setting_gps);
		else if (isNlpOn)
			text = getString(R.string.location_setting_battery);
		else
			text = getString(R.string.location_setting_none);
		return text;
	}

}
