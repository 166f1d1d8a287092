/*
 * Shows a Google map held to the GREECE_BOUNDS area, with a pin for each merchant under the
 * couponset passed in the intent, and opens a bottom sheet of details when a pin is tapped.
 * onCreate reads the couponset and requests the map. onMapReady configures the map and registers
 * the load and marker callbacks. onMapLoaded frames the bounds and starts a background request for
 * merchants whose parent is the couponset's merchant. The request's callback fills mMerchantList
 * and adds markers on the main thread, storing each merchant's uuid in the marker snippet, which
 * onMarkerClick later matches against that list.
 */
package ly.warp.sdk.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.request.WarplyMerchantsRequest;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyManager;

public class ShopsActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, ClusterManager.OnClusterClickListener<Merchant>, GoogleMap.OnMarkerClickListener {

	// The minimum zoom level of the map
	public static final float DEFAULT_LOCATION_ZOOM = 6.2f;

	SupportMapFragment mMapFragment;

	private ImageView mIvBack;

	private GoogleMap mMap;
	private ClusterManager<Merchant> mClusterManager;

	private Couponset mCouponset;
	/**
	 * Merchants from the latest successful response. It starts empty, so a marker tap before the
	 * response finds no match and opens nothing.
	 */
	private MerchantList mMerchantList = new MerchantList();

	@SuppressLint("VisibleForTests")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shops);

		// Null if the intent has no "couponset" extra; onMapLoaded then skips the merchant request
		// and the map stays without pins.
		mCouponset = (Couponset) getIntent().getSerializableExtra("couponset");

		mIvBack = findViewById(R.id.iv_shops_back);

		mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mv_shops);
		// The map arrives asynchronously: onMapReady is called later, once the map is available.
		mMapFragment.getMapAsync(this);

		mIvBack.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_shops_back) {
			onBackPressed();
		}
	}

	private final CallbackReceiver<MerchantList> mMerchantsCallback = new CallbackReceiver<MerchantList>() {
		@Override
		public void onSuccess(MerchantList merchants) {
			// The list is replaced rather than appended to, so a repeated response leaves one copy
			// of each merchant for onMarkerClick to search.
			mMerchantList.clear();
			mMerchantList.addAll(merchants);
			// Markers must be added on the main thread, and this callback gives no such guarantee,
			// so the loop is posted to the main looper. Each snippet carries the uuid that
			// onMarkerClick uses as its key.
			new Handler(Looper.getMainLooper()).post(() -> {
				for (Merchant m : merchants) {
					mMap.addMarker(new MarkerOptions().position(new LatLng(m.getLatitude(), m.getLongitude())).anchor(0.5f, 0.5f).title(m.getTitle()).snippet(m.getUuid()));
				}
			});
		}

		@Override
		public void onFailure(int errorCode) {
			Log.v("SHOPS_ACTIVITY", String.valueOf(errorCode));
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets ViewPump intercept view inflation for this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onMapReady(@NonNull GoogleMap googleMap) {

		this.mMap = googleMap;

		// The my-location layer is enabled only when both fine and coarse permissions are granted;
		// if either is missing it is turned off. No permission is requested here.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			this.mMap.setMyLocationEnabled(false);

		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				this.mMap.setMyLocationEnabled(true);
			}
		}

		this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// Together with the camera-target bounds, this keeps the user from zooming or panning far
		// outside the area.
		this.mMap.setMinZoomPreference(DEFAULT_LOCATION_ZOOM);
		this.mMap.setLatLngBoundsForCameraTarget(WarpConstants.GREECE_BOUNDS);
		this.mMap.getUiSettings().setZoomControlsEnabled(true);
		this.mMap.getUiSettings().setZoomGesturesEnabled(true);
		this.mMap.getUiSettings().setCompassEnabled(false);
		this.mMap.getUiSettings().setMyLocationButtonEnabled(false);
		this.mMap.getUiSettings().setMapToolbarEnabled(false);
		this.mMap.getUiSettings().setTiltGesturesEnabled(false);
		this.mMap.getUiSettings().setRotateGesturesEnabled(false);

		// The bounds-based camera move in onMapLoaded needs the map laid out, which this callback
		// waits for.
		this.mMap.setOnMapLoadedCallback(this);

		this.mMap.setOnMarkerClickListener(this);
	}

	@Override
	public void onMapLoaded() {
		if (mMap != null) {
			// 48 is the padding in pixels kept between the bounds and the map edges.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(WarpConstants.GREECE_BOUNDS, 48);
			mMap.animateCamera(cu);
		}
		if (this.mCouponset != null) {
			// Only the couponset's own merchant uuid is sent as a parent, so the request asks for
			// the merchants under that one.
			final ArrayList<String> parentUuids = new ArrayList<>();
			parentUuids.add(this.mCouponset.getMerchantUuid());

			// Fetch the merchants of the couponset's merchant in the background
			new Thread(() -> {
				// A new thread has no interrupt flag unless something interrupts it, and nothing
				// else holds this one, so the request is issued. The interrupt afterwards only
				// flags the thread as it ends.
				if (!Thread.currentThread().isInterrupted()) {
					WarplyManager.getMerchantsMultilingual(new WarplyMerchantsRequest().setIsMultilingual(true).setParentUuids(parentUuids), mMerchantsCallback);
				}
				Thread.currentThread().interrupt();
			}).start();
		}
	}

	@Override
	public boolean onClusterClick(Cluster<Merchant> cluster) {
		if (this.mMap != null) {
			// Zooms in by whole levels around the cluster over 300 ms: at zoom 6.7, floor(7.7)
			// gives 7. Returning true stops the map's default click handling.
			this.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), (float) Math.floor(this.mMap.getCameraPosition().zoom + 1)), 300, null);
		}
		return true;
	}

	@Override
	public boolean onMarkerClick(@NonNull Marker marker) {
		// Linear search by uuid. With duplicate uuids the first match wins because of the break,
		// and a snippet that matches nothing opens no dialog.
		for (Merchant m : this.mMerchantList) {
			if (m.getUuid().equals(marker.getSnippet())) {
				// Found merchant
				BottomSheetDialog pinDialog = new BottomSheetDialog(this);
				pinDialog.setContentView(R.layout.dl_map_pin);

				ImageView ivClose = pinDialog.findViewById(R.id.iv_map_pin_close);
				ivClose.setOnClickListener(v -> pinDialog.dismiss());

				TextView tvTitle = pinDialog.findViewById(R.id.tv_pin_title);
				tvTitle.setText(m.getAdminName());

				ImageView ivPhoto = pinDialog.findViewById(R.id.iv_pin_logo);
				if (!TextUtils.isEmpty(m.getImgPreview())) {
					Glide.with(this).load(m.getImgPreview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(ivPhoto);
				}

				TextView tvName = pinDialog.findViewById(R.id.tv_pin_name);
				tvName.setText(m.getName());

				TextView tvDays = pinDialog.findViewById(R.id.tv_pin_days);
				// The merchant's own snippet text fills the days field; it is distinct from the
				// marker snippet, which holds the uuid.
				tvDays.setText(m.getSnippet());

				TextView tvTel = pinDialog.findViewById(R.id.tv_pin_tel);
				tvTel.setText(m.getTelephone());

				TextView tvAddress = pinDialog.findViewById(R.id.tv_pin_address);
				tvAddress.setText(m.getAddress());

				LinearLayout llDirections = pinDialog.findViewById(R.id.ll_directions);
				llDirections.setOnClickListener(v -> {
					// Navigation targets the merchant's stored latitude and longitude, joined by a
					// comma.
					Uri gmmIntentUri = Uri.parse("google.navigation:q=" + m.getLatitude() + "," + m.getLongitude());
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					// If that app is not installed or is disabled, the tap opens nothing.
					mapIntent.setPackage("com.google.android.apps.maps");
					try {
						startActivity(mapIntent);
					} catch (ActivityNotFoundException ignored) {
					}
				});
				pinDialog.show();
				break;
			}
		}
		// Returning false lets the map also run its default marker behaviour: it centres on the
		// marker and opens its info window with the title.
		return false;
	}
}
